/*
 * When invoked, replaces the value of resultState with the result string captured at construction.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.runtime.MutableState

internal class SetResultAction(
    private val result: String,
    private val resultState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        resultState.value = result
    }
}
