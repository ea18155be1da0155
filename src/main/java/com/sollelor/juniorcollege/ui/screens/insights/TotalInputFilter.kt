/*
 * A (String) -> Unit handler that writes each filtered edit into totalState, so "4a5.0" is stored
 * as "45.0".
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.runtime.MutableState

internal class TotalInputFilter(
    private val totalState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep only digits and decimal points.
        totalState.value = it.filter { ch -> ch.isDigit() || ch == '.' }
    }
}
