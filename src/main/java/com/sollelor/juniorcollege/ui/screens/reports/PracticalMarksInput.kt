/*
 * Text-change callback for one grid row that sends each edit to updateRow as a
 * PracticalMarksFilter keyed by studentId.
 */
package com.sollelor.juniorcollege.ui.screens.reports

class PracticalMarksInput(
    val viewModel: ClassMarksEntryViewModel,
    val row: GridRow,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateRow(
            row.studentId,
            PracticalMarksFilter(value)
        )
    }
}
