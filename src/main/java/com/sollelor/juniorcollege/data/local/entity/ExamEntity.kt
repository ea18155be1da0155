/*
 * Defines the Room table of exams: name, date, marking rules (max, pass percent, grace), the
 * class/batch/stream it is meant for, and a lock that stops mark entry. Deleting sets deletedAt.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One exam. Null targets mean "all classes / batches / streams". A set [deletedAt] marks it
 * deleted (kept as a tombstone for sync).
 */
@Entity(tableName = "exams")
data class ExamEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** Exam date as entered (ISO or display form); may be blank. */
    val examDate: String = "",
    val maxMarks: Double = 100.0,
    val passPercent: Double = 33.0,
    val graceMarks: Double = 0.0,
    /** Year value the exam was created in, as the repository stores it. */
    val academicYear: Int = 0,
    val targetClassId: Long? = null,
    val targetBatchId: Long? = null,
    val targetStreamId: Long? = null,
    /** Mark entry is closed while true. */
    val locked: Boolean = false,
    /** Epoch millis the exam was created; exam lists show the newest first. */
    val conductedAt: Long = System.currentTimeMillis(),
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Epoch millis of the soft delete, or null while live. */
    val deletedAt: Long? = null,
    /** Cross-device id. */
    val remoteId: String? = null,
)
