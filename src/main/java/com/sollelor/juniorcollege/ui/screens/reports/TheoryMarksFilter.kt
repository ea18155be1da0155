/*
 * Row transform that sets theoryMarks to the input with only digits and dots kept, so "4O" becomes
 * "4".
 */
package com.sollelor.juniorcollege.ui.screens.reports

class TheoryMarksFilter(val value: String): (GridInput) -> GridInput {
    override fun invoke(input: GridInput) =
        input.copy(theoryMarks = value.filter { it.isDigit() || it == '.' })

}
