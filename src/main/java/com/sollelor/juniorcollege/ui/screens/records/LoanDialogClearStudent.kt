/*
 * Clears the student picked in the loan dialog by setting the shared student state to null.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/**
 * Clears the student picked in the loan dialog.
 */
internal class LoanDialogClearStudent(
    private val studentDelegate: MutableState<StudentEntity?>,
) : () -> Unit {

    override fun invoke() {
        // When the save action reads this same state, it will then stop at "Pick the student".
        studentDelegate.value = null
    }
}
