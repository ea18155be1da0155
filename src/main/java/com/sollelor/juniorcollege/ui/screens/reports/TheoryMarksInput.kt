/*
 * Text-change callback that wraps each edit in a TheoryMarksFilter and passes it to updateRow for
 * this row's studentId.
 */
package com.sollelor.juniorcollege.ui.screens.reports

class TheoryMarksInput(
    val viewModel: ClassMarksEntryViewModel,
    val row: GridRow,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateRow(
            row.studentId,
            TheoryMarksFilter(value)
        )
    }
}
