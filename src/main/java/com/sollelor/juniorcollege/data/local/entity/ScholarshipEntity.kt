/*
 * Defines the Room table scholarships: one row per student and session, saying where the
 * student's scholarship application stands and when the parent was last reminded to apply.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** A student's scholarship application for one session. */
@Entity(tableName = "scholarships", indices = [Index(value = ["studentId", "session"], unique = true)])
data class ScholarshipEntity(
    @PrimaryKey val uid: String = UUID.randomUUID().toString(),
    val studentId: Long,
    /** Academic session, e.g. "2025-26". */
    val session: String,
    /** NOT_APPLIED, APPLIED, SANCTIONED or REJECTED. */
    val status: String = "NOT_APPLIED",
    /** Date the status was last changed, yyyy-MM-dd. */
    val statusDate: String = "",
    /** Date the parent was last reminded, yyyy-MM-dd ("" when never). */
    val lastReminded: String = "",
    /** Who sent the last reminder. */
    val remindedBy: String = "",
    /** How many reminders were sent. */
    val reminders: Int = 0,
    val notes: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    /** Cross-device id. */
    val remoteId: String? = null,
)
