/*
 * One lesson-log line: what a teacher covered in one period with one class/stream/section.
 * Rows are soft-deleted.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A lesson taught, as logged by the teacher. */
@Entity(tableName = "lesson_logs", indices = [Index("date"), Index("staffId")])
data class LessonLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** yyyy-MM-dd. */
    val date: String = "",
    /** Staff id of the teacher; null when the writer has no staff record. */
    val staffId: Long? = null,
    val classId: Long? = null,
    val streamId: Long? = null,
    val sectionId: Long? = null,
    val period: Int = 0,
    val subject: String = "",
    val topic: String = "",
    /** Name of the user who wrote it. */
    val createdBy: String = "",
    val isDeleted: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
