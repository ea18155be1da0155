/*
 * The printed content of one student ID card, as DocPdf.idCards draws it.
 */
package com.sollelor.juniorcollege.util

/** One student's ID card: the texts printed on it and the photo to place. */
data class IdCardData(
    val studentName: String,
    val fatherName: String,
    val rollNo: String,
    val dob: String,
    val streamName: String,
    val address: String,
    val mobile: String,
    val startYear: String,
    val endYear: String,
    val photoUri: String?,
)
