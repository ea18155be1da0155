/*
 * One line of a class/stream/section's weekly plan: a subject, how many periods a week it gets,
 * and its teachers (staff ids, comma-joined). The timetable builder places the plan.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A subject line of a group's weekly timetable plan. */
@Entity(tableName = "timetable_plans", indices = [Index(value = ["classId", "streamId", "sectionId"])])
data class TimetablePlanEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val classId: Long,
    val streamId: Long,
    val sectionId: Long,
    /** Position of the line in the plan. */
    val orderIndex: Int = 0,
    val subject: String = "",
    val periodsPerWeek: Int = 0,
    /** Staff ids of the teachers, comma-joined. */
    val teacherIds: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** The teachers' staff ids; "3, 5,x" gives [3, 5]. */
    fun teachers(): List<Long> = teacherIds.split(',').mapNotNull { it.trim().toLongOrNull() }
}
