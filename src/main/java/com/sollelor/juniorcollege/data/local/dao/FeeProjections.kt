/*
 * Query rows of the fee module: a student's paid total, and one receipt of a collection report.
 */
package com.sollelor.juniorcollege.data.local.dao

/** The sum of one student's live payments. */
data class StudentPaidAgg(
    val studentId: Long,
    val paid: Double,
)

/** One live payment with the payer's roll number and name; [date] is the date paid (ISO). */
data class CollectionRow(
    val date: String,
    val billNo: String,
    val rollNo: String,
    val studentName: String,
    val amount: Double,
    val note: String,
)
