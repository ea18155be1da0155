/*
 * Dismiss handler: hides the date picker by clearing its shared visibility flag and leaves the
 * date unchanged.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.runtime.MutableState

internal class DatePickerDismissAction(private val showDatePicker: MutableState<Boolean>) : (() -> Unit) {
    override operator fun invoke() {
        showDatePicker.value = false
    }
}
