/*
 * Query rows of the exam module: a student's total in the latest exam, one mark line of an exam,
 * and one line of a student's progress across exams.
 */
package com.sollelor.juniorcollege.data.local.dao

/** A student's marks obtained over the maximum, summed over the subjects of one exam. */
data class StudentExamTotal(
    val studentId: Long,
    val maxMarks: Double,
    val obtained: Double,
)

/** One student's mark in one subject of an exam, with the subject's name. */
data class ExamMarkLine(
    val studentId: Long,
    val subjectName: String,
    val marks: Double,
    val maxMarks: Double,
    val isAbsent: Boolean,
)

/** One mark of a student, with its exam's name and the subject's name and display order. */
data class SubjectProgressLine(
    val examName: String,
    val subjectName: String,
    val subjectDisplayOrder: Int,
    val marks: Double,
    val maxMarks: Double,
    val isAbsent: Boolean,
)
