/*
 * Stateless row transform that flips absent, so applying it twice restores the row.
 */
package com.sollelor.juniorcollege.ui.screens.reports

object AbsentToggle : (GridInput) -> GridInput {
    override fun invoke(input: GridInput) = input.copy(absent = !input.absent)
}
