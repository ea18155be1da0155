/*
 * Marks every listed student present by passing all their ids to the view model.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.runtime.State

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal class MarkAllPresentAction(
    private val viewModel: AttendanceViewModel,
    private val allStudents: State<List<StudentEntity>>
) : (() -> Unit) {
    override operator fun invoke() {
        // The State is read at click time, so the latest student list is used.
        viewModel.markAllPresent(allStudents.value.map { obj -> obj.id })
    }
}
