/*
 * Records who did what on screens that change many records at once (promotion, exams, subjects,
 * marks, photos) in the audit log.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.AuditLogDao
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity

/** Audit entries, over [AuditLogDao]. */
class AuditRepository(private val dao: AuditLogDao) {
    /**
     * Records [action] by [actor] with [detail], now. [entityId] names the one record it concerns;
     * null when it concerns no single record.
     */
    suspend fun record(entityId: Long?, actor: String, action: String, detail: String) {
        dao.insert(AuditLogEntity(entityId = entityId?.toString() ?: "", action = action, actor = actor, detail = detail))
    }
}
