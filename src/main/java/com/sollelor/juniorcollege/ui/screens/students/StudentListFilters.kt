/*
 * The class, stream and batch narrowing of the student list, chosen on the screen at runtime.
 */
package com.sollelor.juniorcollege.ui.screens.students

/** The student list's runtime filters; a null id matches every student. */
data class StudentListFilters(
    val classId: Long? = null,
    val streamId: Long? = null,
    val batchId: Long? = null,
)
