/*
 * Opens the date picker by setting the visibility flag that the confirm and dismiss handlers
 * clear.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.runtime.MutableState

internal class OpenDatePickerAction(private val showDatePicker: MutableState<Boolean>) : (() -> Unit) {
    override operator fun invoke() {
        showDatePicker.value = true
    }
}
