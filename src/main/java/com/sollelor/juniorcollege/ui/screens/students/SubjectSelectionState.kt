/*
 * What the subject assignment screen shows and edits for one student.
 */
package com.sollelor.juniorcollege.ui.screens.students

import com.sollelor.juniorcollege.data.local.entity.SubjectEntity

/**
 * The student's [stream] key (SCIENCE/COMMERCE, null when the student's stream has none), the
 * [subjects] that stream offers, the chosen MIL subject [milId] and elective subjects
 * [electiveIds], and whether the choice has been [saved].
 */
data class SubjectSelectionState(
    val stream: String? = null,
    val subjects: List<SubjectEntity> = emptyList(),
    val milId: Long? = null,
    val electiveIds: Set<Long> = emptySet(),
    val saved: Boolean = false,
)
