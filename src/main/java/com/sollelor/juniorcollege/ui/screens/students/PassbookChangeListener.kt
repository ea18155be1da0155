/*
 * Works like the income listener: each invocation stores the given Boolean in the held
 * MutableState.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.runtime.MutableState

private class PassbookChangeListener(private val passbook: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        passbook.value = value
    }
}
