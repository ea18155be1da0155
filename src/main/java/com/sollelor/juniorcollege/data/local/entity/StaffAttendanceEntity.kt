/*
 * One staff attendance mark: a member of staff, a date (yyyy-MM-dd) and a status, with a note and
 * the source of the mark (MANUAL roll-call, or LEAVE from an approved leave request). There is at
 * most one mark per staff member and day. A null remoteId marks a row not yet uploaded.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A staff member's attendance for one day. */
@Entity(tableName = "staff_attendance", indices = [Index(value = ["staffId", "date"], unique = true), Index("date")])
data class StaffAttendanceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val staffId: Long,
    /** Day of the mark, yyyy-MM-dd. */
    val date: String,
    val status: StaffAttendanceStatus,
    val note: String = "",
    /** "MANUAL" for roll-call marks; other values (e.g. "LEAVE") are marks made by the app. */
    val source: String = "MANUAL",
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
