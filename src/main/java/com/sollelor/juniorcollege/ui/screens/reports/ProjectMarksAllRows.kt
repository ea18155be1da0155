/*
 * Text callback that copies one project-marks entry into every row held by the State, with one
 * updateRow call per student.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.runtime.State

// Applies the cleaned project marks to every row
class ProjectMarksAllRows(
    val rows: State<List<GridRow>>,
    val viewModel: ClassMarksEntryViewModel,
): (String) -> Unit {
    override fun invoke(value: String) {
        // The text is cleaned once before the loop, so every row gets the same value: "18 m"
        // becomes "18".
        val clean = value.filter { it.isDigit() || it == '.' }
        rows.value.forEach { row ->
            viewModel.updateRow(row.studentId,
            ProjectMarksCopy(clean))
        }
    }
}
