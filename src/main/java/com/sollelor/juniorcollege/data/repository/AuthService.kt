/*
 * What an administrator does to another person's login: sets a new (temporary) password in the
 * cloud, making the cloud login when there is none yet, caches its hash on this phone so the
 * person can also sign in here offline, and writes the audit entry.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.AuditLogDao
import com.sollelor.juniorcollege.data.local.dao.UserDao
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import org.json.JSONObject

/** Password changes made by an administrator for someone else. */
class AuthService(
    private val userDao: UserDao,
    private val auditLogDao: AuditLogDao,
    private val api: CloudApi = CloudApi(),
) {
    /**
     * Sets [newPassword] for [username], answering the reset request [requestUid] on behalf of
     * [resetBy]. Throws when the cloud refuses or cannot be reached, so nothing is marked done.
     */
    suspend fun resetOtherUserPassword(requestUid: String, username: String, newPassword: String, resetBy: String) {
        val user = userDao.findByUsername(username.trim())
        try {
            api.rpc("admin_set_password", JSONObject().put("username", username.trim()).put("password", newPassword))
        } catch (e: CloudException) {
            if (e.status != 404) throw e
            // No cloud login yet: make it with the new password.
            val data = JSONObject().put("full_name", user?.fullName ?: username).put("role", user?.role?.name ?: "STAFF")
            val r = api.signUp(username.trim(), newPassword, data)
            if (!r.ok) throw CloudException(r.status, r.errorText())
        }
        if (user != null) {
            userDao.upsert(user.copy(passwordHash = PasswordHash.hash(newPassword), updatedAt = System.currentTimeMillis()))
        }
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "user", entityId = username.trim(), action = "PASSWORD_RESET", actor = resetBy,
                detail = "Password reset for @${username.trim()} (request $requestUid)",
            )
        )
    }
}
