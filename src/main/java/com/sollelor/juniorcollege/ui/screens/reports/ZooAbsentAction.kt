/*
 * Click callback that has the view model flip zooAbsent on this row's student.
 */
package com.sollelor.juniorcollege.ui.screens.reports

class ZooAbsentAction(
    val viewModel: ClassMarksEntryViewModel,
    val row: GridRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateRow(row.studentId, ZooAbsentToggle)
    }
}
