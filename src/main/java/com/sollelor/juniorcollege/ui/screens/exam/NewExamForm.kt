/*
 * What the exam hub's New-exam and Edit dialogs hand to ExamHubViewModel, and the number format
 * its messages and sheets use for marks and percentages.
 */
package com.sollelor.juniorcollege.ui.screens.exam

/**
 * The fields of one exam as typed in the hub's form. Null [classId], [batchId] or [streamId]
 * mean the exam is for every class, batch or stream.
 */
data class NewExamForm(
    val name: String,
    val date: String,
    val maxMarks: Double,
    val classId: Long?,
    val batchId: Long?,
    val streamId: Long?,
    val passPercent: Double,
    val graceMarks: Double,
)

/** [v] without a trailing ".0": 45.0 gives "45", 45.5 gives "45.5". */
fun trimNum(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
