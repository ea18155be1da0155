/*
 * Click handler that, when invoked, stores its fixed student into the shared editing state holder.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

private class SetEditingStudent(private val student: StudentEntity, private val editing: MutableState<StudentEntity?>) : () -> Unit {
    override fun invoke() {
        editing.value = student
    }
}
