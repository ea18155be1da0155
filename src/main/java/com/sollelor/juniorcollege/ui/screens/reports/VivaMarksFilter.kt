/*
 * Row transform that sets vivaMarks to the input with only digits and dots kept, so "8 ." becomes
 * "8.".
 */
package com.sollelor.juniorcollege.ui.screens.reports

class VivaMarksFilter(val value: String): (GridInput) -> GridInput {
    override fun invoke(input: GridInput) =
        input.copy(vivaMarks = value.filter { it.isDigit() || it == '.' })
}
