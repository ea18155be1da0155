/*
 * Click callback that has the view model flip absent for this row's student.
 */
package com.sollelor.juniorcollege.ui.screens.reports

class AbsentAction(
    val viewModel: ClassMarksEntryViewModel,
    val row: GridRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateRow(row.studentId, AbsentToggle)
    }
}
