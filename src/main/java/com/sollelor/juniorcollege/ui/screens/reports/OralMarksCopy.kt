/*
 * Row transform that stores an already-cleaned string as oralMarks, leaving the row's other fields
 * as they were.
 */
package com.sollelor.juniorcollege.ui.screens.reports

class OralMarksCopy(val clean: String): (GridInput) -> GridInput {
    override fun invoke(input: GridInput) = input.copy(oralMarks = clean)
}
