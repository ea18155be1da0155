/*
 * One student attendance mark: a student, a date (yyyy-MM-dd) and PRESENT or ABSENT, with the
 * class, stream, section and batch the student was marked in and who marked it. There is at most
 * one mark per student and day. A null remoteId marks a row not yet uploaded.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A student's attendance for one day. */
@Entity(tableName = "attendance", indices = [Index(value = ["studentId", "date"], unique = true), Index("date")])
data class AttendanceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    /** Day of the mark, yyyy-MM-dd. */
    val date: String,
    val status: AttendanceStatus,
    val classId: Long? = null,
    val streamId: Long? = null,
    val sectionId: Long? = null,
    val batchId: Long? = null,
    /** Id of the user who marked it; null when unknown. */
    val markedBy: Long? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
