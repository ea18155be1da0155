/*
 * Defines the Room table of marks: one row per student, exam and subject, with the marks out of
 * a maximum or an absence. Clearing a mark sets isDeleted.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One student's mark in one subject of one exam. */
@Entity(
    tableName = "exam_marks",
    indices = [Index(value = ["examId", "subjectId", "studentId"], unique = true), Index("studentId")]
)
data class ExamMarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    val examId: Long,
    val subjectId: Long,
    /** Marks obtained (0 when absent). */
    val marks: Double,
    val maxMarks: Double,
    val isAbsent: Boolean = false,
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Cleared mark, kept as a tombstone for sync. */
    val isDeleted: Boolean = false,
    /** Cross-device id. */
    val remoteId: String? = null,
)
