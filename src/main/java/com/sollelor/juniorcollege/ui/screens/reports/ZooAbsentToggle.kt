/*
 * Stateless row transform that flips zooAbsent, so applying it twice restores the row.
 */
package com.sollelor.juniorcollege.ui.screens.reports

object ZooAbsentToggle : (GridInput) -> GridInput {
    override fun invoke(input: GridInput) = input.copy(zooAbsent = !input.zooAbsent)
}
