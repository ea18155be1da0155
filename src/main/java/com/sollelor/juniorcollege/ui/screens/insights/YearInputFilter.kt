/*
 * Drops non-digits first and then keeps the first four, so "20a245" becomes "20245", then "2024".
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.runtime.MutableState

internal class YearInputFilter(
    private val yearState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Digits only, at most four of them.
        yearState.value = it.filter { ch -> ch.isDigit() }.take(4)
    }
}
