/*
 * The board examination result of one student: exam year, total and maximum marks, the outcome
 * and the marks per subject as a JSON object. One row per student.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A student's board examination result. */
@Entity(tableName = "board_results")
data class BoardResultEntity(
    @PrimaryKey val studentId: Long,
    val examYear: String = "",
    val totalMarks: Double = 0.0,
    val maxMarks: Double = 0.0,
    /** PASS, FAIL, COMPARTMENTAL, ABSENT or WITHHELD; blank when not entered. */
    val result: String = "",
    /** Marks by subject, a JSON object such as {"Physics": 78}. */
    val subjectsJson: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
