/*
 * Confirm handler for the date picker: applies the picked date to the view model, then closes the
 * picker.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerConfirmAction(
    private val datePickerState: DatePickerState,
    private val viewModel: AttendanceViewModel,
    private val showDatePicker: MutableState<Boolean>
) : (() -> Unit) {
    override operator fun invoke() {
        // With no date selected, the current date is kept, but the picker still closes.
        datePickerState.selectedDateMillis?.let { millis ->
            viewModel.setDate(millis)
        }
        showDatePicker.value = false
    }
}
