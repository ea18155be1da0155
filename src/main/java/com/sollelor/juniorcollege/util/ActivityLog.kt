/*
 * Writes one line of the activity log (the audit_log table) for an office action: its category,
 * what was done, a readable detail, and the signed-in user as actor. A call with a key writes at
 * most one line per key in a ten-minute window, so entering a whole class's marks for one paper
 * logs once rather than once per student.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import kotlinx.coroutines.flow.first

/** The app-wide activity log, written through the running [SollelorApp]. */
object ActivityLog {
    /** How long a keyed entry stands for repeats of the same key. */
    const val REPEAT_WINDOW_MS = 10 * 60 * 1000L

    private val lastByKey = HashMap<String, Long>()

    /**
     * Records [action] with [detail] under [category] (e.g. "fees", "exams", "staff"), by the
     * signed-in user. With a [key], a repeat of that key within [REPEAT_WINDOW_MS] is not written.
     * Does nothing before the Application exists.
     */
    suspend fun log(category: String, action: String, detail: String, key: String? = null) {
        val app = SollelorApp.getInstance() ?: return
        val now = System.currentTimeMillis()
        if (key != null) {
            synchronized(lastByKey) {
                val last = lastByKey[key]
                if (last != null && now - last < REPEAT_WINDOW_MS) return
                lastByKey[key] = now
            }
        }
        val actor = app.sessionManager.loggedInUserName.first() ?: ""
        app.database.auditLogDao().insert(
            AuditLogEntity(occurredAt = now, entityType = category, action = action, actor = actor, detail = detail)
        )
    }
}
