/*
 * A callback that writes each Boolean it is invoked with into the wrapped MutableState,
 * overwriting the previous value.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.runtime.MutableState

private class IncomeChangeListener(private val income: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        income.value = value
    }
}
