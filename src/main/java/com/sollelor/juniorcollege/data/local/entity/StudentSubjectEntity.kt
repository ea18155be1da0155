/*
 * Defines the Room table that links a student to each subject they take.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One student-subject link. */
@Entity(tableName = "student_subjects", indices = [Index("studentId"), Index("subjectId")])
data class StudentSubjectEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    val subjectId: Long,
    /** Cross-device id. */
    val remoteId: String? = null,
)
