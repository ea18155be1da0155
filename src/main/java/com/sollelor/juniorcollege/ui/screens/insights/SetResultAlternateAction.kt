/*
 * Each invocation overwrites resultState with the result string given when this handler was built.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.runtime.MutableState

internal class SetResultAlternateAction(
    private val result: String,
    private val resultState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        resultState.value = result
    }
}
