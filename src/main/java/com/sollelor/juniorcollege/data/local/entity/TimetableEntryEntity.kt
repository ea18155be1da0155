/*
 * One cell of the timetable: what a class/stream/section has on one weekday in one period, and
 * which teachers take it (staff ids, comma-joined). Electives taught side by side keep their
 * per-teacher subjects in splitSubjects.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A timetable cell. */
@Entity(
    tableName = "timetable_entries",
    indices = [Index(value = ["classId", "streamId", "sectionId", "day", "period"], unique = true)],
)
data class TimetableEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val classId: Long,
    val streamId: Long,
    val sectionId: Long,
    /** Weekday, 1 = Monday … 7 = Sunday. */
    val day: Int,
    /** Period number, see [TimetablePeriodEntity.number]. */
    val period: Int,
    val subject: String = "",
    /** Staff ids of the teachers, comma-joined. */
    val teacherIds: String = "",
    /** Subjects per teacher when electives run side by side, '|'-joined in teacher order. */
    val splitSubjects: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** The teachers' staff ids; "3, 5,x" gives [3, 5]. */
    fun teachers(): List<Long> = teacherIds.split(',').mapNotNull { it.trim().toLongOrNull() }
}
