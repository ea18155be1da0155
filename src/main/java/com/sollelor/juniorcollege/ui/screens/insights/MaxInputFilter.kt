/*
 * A (String) -> Unit handler that writes each filtered edit into maxState, so "1 00" is stored as
 * "100".
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.runtime.MutableState

internal class MaxInputFilter(
    private val maxState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep only digits and decimal points.
        maxState.value = it.filter { ch -> ch.isDigit() || ch == '.' }
    }
}
