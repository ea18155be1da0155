/*
 * Row transform that sets practicalMarks to the input with everything but digits and dots dropped,
 * so "12a.5" becomes "12.5".
 */
package com.sollelor.juniorcollege.ui.screens.reports

class PracticalMarksFilter(val value: String): (GridInput) -> GridInput {
    override fun invoke(input: GridInput) =
        input.copy(practicalMarks = value.filter { it.isDigit() || it == '.' })
}
