/*
 * Works as a click handler, so the caller needs no lambda; each call overwrites the shared editing
 * state with this row.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.runtime.MutableState

/** Marks the given row as the one being edited. */
internal class EditAlumniRowAction(
    private val row: AlumniRow,
    private val editing: MutableState<AlumniRow?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = row
    }
}
