/*
 * Row transform that stores an already-cleaned string as projectMarks without filtering it again.
 */
package com.sollelor.juniorcollege.ui.screens.reports

class ProjectMarksCopy(val clean: String): (GridInput) -> GridInput {
    override fun invoke(input: GridInput) = input.copy(projectMarks = clean)
}
