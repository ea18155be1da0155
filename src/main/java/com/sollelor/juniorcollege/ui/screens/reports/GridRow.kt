/*
 * Carries the id, roll number, name and note for one student in a grid.
 */
package com.sollelor.juniorcollege.ui.screens.reports

data class GridRow(
    val studentId: Long,
    val rollNo: String,
    val name: String,
    val note: String
)
