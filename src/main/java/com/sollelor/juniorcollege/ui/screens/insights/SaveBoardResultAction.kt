/*
 * Wraps onSave as a no-argument handler; t and m are fixed when it is built, but the result text
 * is read afresh on every call.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.runtime.MutableState

internal class SaveBoardResultAction(
    private val onSave: (Double, Double, String) -> Unit,
    private val t: Double?,
    private val m: Double?,
    private val resultState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Missing marks are saved as zero.
        onSave(t ?: 0.0, m ?: 0.0, resultState.value)
    }
}
