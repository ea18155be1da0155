/*
 * Click callback that has the view model flip botAbsent on this row's student.
 */
package com.sollelor.juniorcollege.ui.screens.reports

class BotAbsentAction(
    val viewModel: ClassMarksEntryViewModel,
    val row: GridRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateRow(row.studentId, BotAbsentToggle)
    }
}
