/*
 * Marks every listed student absent by passing all their ids to the view model.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.runtime.State

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal class MarkAllAbsentAction(
    private val viewModel: AttendanceViewModel,
    private val allStudents: State<List<StudentEntity>>
) : (() -> Unit) {
    override operator fun invoke() {
        // The State is read at click time, so the latest student list is used.
        viewModel.markAllAbsent(allStudents.value.map { obj -> obj.id })
    }
}
