/*
 * One audit entry: what was done (action) to which record (entityType, entityId), by whom
 * (actor), when, and a readable detail. A null remoteId marks an entry not yet uploaded.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** An entry of the audit log. */
@Entity(tableName = "audit_log", indices = [Index("occurredAt"), Index("remoteId")])
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val occurredAt: Long = System.currentTimeMillis(),
    /** Kind of record, e.g. "student", "staff", "settings". */
    val entityType: String = "",
    /** Id of the record; blank when the entry is about no single record. */
    val entityId: String = "",
    /** e.g. "STUDENT_DELETED", "Attendance marked". */
    val action: String = "",
    /** Name of the user who did it. */
    val actor: String = "",
    val detail: String = "",
    val remoteId: String? = null,
)
