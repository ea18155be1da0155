/*
 * Signing in: against the users stored on this phone (the cached password hash and the active
 * flag), against the cloud's password sign-in (which also refreshes the phone's copy of the user
 * and its cached hash), the first-run administrator, logins made on this phone that the cloud does
 * not know yet, the sign-in audit entry, and password reset requests to the office.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.AuditLogDao
import com.sollelor.juniorcollege.data.local.dao.OfficeDao
import com.sollelor.juniorcollege.data.local.dao.UserDao
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import com.sollelor.juniorcollege.data.local.entity.DeleteRequestEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.local.entity.UserRole
import com.sollelor.juniorcollege.util.SupabaseConfig
import java.io.IOException
import org.json.JSONObject

/** Sign-in checks for the login screen. */
class AuthRepository(
    private val userDao: UserDao,
    private val auditLogDao: AuditLogDao,
    private val officeDao: OfficeDao,
    private val syncRepository: SyncRepository,
    private val api: CloudApi = CloudApi(),
) {
    /** Checks [password] against the hash stored on this phone for [username]. */
    suspend fun login(username: String, password: String): LoginResult {
        val user = userDao.findByUsername(username.trim()) ?: return LoginResult.InvalidCredentials
        if (!PasswordHash.matches(password, user.passwordHash)) return LoginResult.InvalidCredentials
        if (!user.isActive) return LoginResult.AccountDisabled
        return LoginResult.Success(user)
    }

    /**
     * Asks the cloud. On success the phone's copy of the user is fetched or made and the password
     * hash is cached for signing in offline; a disabled login marks the copy disabled. Network
     * failures are thrown.
     */
    suspend fun cloudSignIn(username: String, password: String): CloudSignIn {
        if (!SupabaseConfig.isConfigured()) return CloudSignIn.NotAvailable
        val r = api.signIn(username.trim(), password)
        val code = r.json().optString("error")
        return when {
            r.ok -> CloudSignIn.Ok(localCopy(username.trim(), password, r.json().optJSONObject("user")))
            r.status == 400 && code == "invalid_grant" -> CloudSignIn.WrongPassword
            r.status == 403 && code == "user_banned" -> {
                userDao.findByUsername(username.trim())?.let {
                    userDao.upsert(it.copy(isActive = false, updatedAt = System.currentTimeMillis()))
                }
                CloudSignIn.Disabled
            }
            r.status == 403 -> CloudSignIn.Refused(r.errorText())
            else -> CloudSignIn.NotAvailable
        }
    }

    /** The phone's user for a login the cloud accepted, with the password hash cached. */
    private suspend fun localCopy(username: String, password: String, cloudUser: JSONObject?): UserEntity {
        if (userDao.findByUsername(username) == null) {
            // The users table may already hold the row (role, name); bring it over first.
            runCatching { syncRepository.syncUsers() }
        }
        val meta = cloudUser?.optJSONObject("user_metadata") ?: JSONObject()
        val user = userDao.findByUsername(username) ?: UserEntity(
            username = username,
            fullName = meta.optString("full_name").ifBlank { username },
            role = runCatching { UserRole.valueOf(meta.optString("role")) }.getOrDefault(UserRole.STAFF),
        )
        val kept = if (PasswordHash.matches(password, user.passwordHash)) user else user.copy(passwordHash = PasswordHash.hash(password))
        val id = userDao.upsert(kept)
        return userDao.findById(if (kept.id != 0L) kept.id else id) ?: kept
    }

    /** The stored user with this id, or null. */
    suspend fun getUserById(id: Long): UserEntity? = userDao.findById(id)

    /**
     * Whether these are the first-run administrator's credentials: on a phone with no users while
     * the cloud has no logins either, the first sign-in makes the administrator (its login is made
     * in the cloud on the next sync); afterwards, an administrator of this phone that the cloud
     * does not know yet, with this password.
     */
    suspend fun isFirstRunAdmin(username: String, password: String): Boolean {
        val name = username.trim()
        if (userDao.count() == 0) {
            if (!syncRepository.cloudHasNoLogins()) return false
            userDao.upsert(UserEntity(username = name, fullName = name, role = UserRole.ADMIN, passwordHash = PasswordHash.hash(password)))
            syncRepository.rememberOfflineSignIn(name, password)
            return true
        }
        val user = userDao.findByUsername(name) ?: return false
        return user.role == UserRole.ADMIN && user.remoteId == null && PasswordHash.matches(password, user.passwordHash)
    }

    /** Whether [username] is a login made on this phone that has not reached the cloud, with this password. */
    suspend fun isNotYetInCloud(username: String, password: String): Boolean {
        val user = userDao.findByUsername(username.trim()) ?: return false
        return user.remoteId == null && PasswordHash.matches(password, user.passwordHash)
    }

    /**
     * Checks the password with the cloud: the user when it is right (with `isActive` false when
     * the login is disabled), null when it is wrong or held back; throws when the cloud cannot
     * be reached.
     */
    suspend fun verifyPasswordOnline(username: String, password: String): UserEntity? =
        when (val r = cloudSignIn(username, password)) {
            is CloudSignIn.Ok -> r.user
            CloudSignIn.Disabled -> userDao.findByUsername(username.trim())
            CloudSignIn.WrongPassword, is CloudSignIn.Refused -> null
            CloudSignIn.NotAvailable -> throw IOException("The cloud is not available")
        }

    /** Whether this phone holds a password hash for [username]. */
    suspend fun hasCachedPassword(username: String): Boolean =
        userDao.findByUsername(username.trim())?.passwordHash?.isNotBlank() == true

    /** Writes an audit entry for [user] (e.g. action "LOGIN", [how] "Signed in"). */
    suspend fun log(user: UserEntity, action: String, how: String) {
        auditLogDao.insert(
            AuditLogEntity(entityType = "user", entityId = user.id.toString(), action = action, actor = user.fullName, detail = how)
        )
    }

    /**
     * Files a password reset request for the office (a "password_reset" request naming the
     * username) and tries to send it at once; returns the text to show.
     */
    suspend fun requestPasswordReset(username: String, note: String): String {
        val name = username.trim()
        if (name.isEmpty()) return "Enter your username first."
        val user = userDao.findByUsername(name)
        officeDao.upsertDeleteRequest(
            DeleteRequestEntity(
                tableName = "password_reset",
                rowId = user?.username ?: name,
                label = "Password reset: ${user?.fullName?.ifBlank { null } ?: name}",
                reason = note.trim(),
                requestedBy = user?.fullName?.ifBlank { null } ?: name,
            )
        )
        val sent = SupabaseConfig.isConfigured() && runCatching { syncRepository.syncDeleteRequests() }.isSuccess
        return if (sent) "Your request has been sent. The office will set a new password for you."
        else "Your request is saved on this phone and will reach the office when you are online."
    }
}
