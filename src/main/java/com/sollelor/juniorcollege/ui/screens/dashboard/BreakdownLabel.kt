/*
 * Joins a name and count with one space, so ("Math", 4) gives "Math 4".
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

internal object BreakdownLabel : (Pair<String, Int>) -> CharSequence {
    override fun invoke(it: Pair<String, Int>): CharSequence {
        val (col, count) = it
        return "$col $count"
    }
}
