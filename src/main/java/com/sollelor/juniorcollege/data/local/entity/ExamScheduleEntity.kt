/*
 * Defines the Room table of the exam timetable: the date of each subject's paper in an exam, for
 * one stream and either one class or the whole exam (classId null). Removing sets deletedAt.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One paper date. A class-specific row wins over the whole-exam row of the same subject. */
@Entity(tableName = "exam_schedule")
data class ExamScheduleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val examId: Long,
    /** Class the date is for, or null for the whole exam. */
    val classId: Long? = null,
    val streamId: Long,
    val subjectId: Long,
    /** Paper date, ISO. */
    val examDate: String,
    /** Start time of the paper (e.g. "10:00"); blank when not set. */
    val startTime: String = "",
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Epoch millis of the removal, or null while live. */
    val deletedAt: Long? = null,
    /** Cross-device id. */
    val remoteId: String? = null,
)
