/*
 * Stateless row transform that flips botAbsent, so applying it twice restores the row.
 */
package com.sollelor.juniorcollege.ui.screens.reports

object BotAbsentToggle : (GridInput) -> GridInput {
    override fun invoke(input: GridInput) = input.copy(botAbsent = !input.botAbsent)
}
