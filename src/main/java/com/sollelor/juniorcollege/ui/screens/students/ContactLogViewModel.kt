/*
 * Backs one student's contact log: the student, their logged calls, visits and messages (newest
 * first), and adding an entry (with an optional follow-up day), ticking a follow-up off and
 * deleting an entry. Entries are signed with the user's name.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.data.repository.ContactLogRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The contact log of [studentId], written by [userName]. */
class ContactLogViewModel(
    private val repository: ContactLogRepository,
    studentRepository: StudentRepository,
    private val studentId: Long,
    private val userName: String,
) : ViewModel() {
    val student = studentRepository.observeById(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val entries: StateFlow<List<ContactLogEntity>> = repository.observeForStudent(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Logs a contact by [channel] on [date] (yyyy-MM-dd) about [reason] with [note]; a non-blank
     * [followUpDate] asks for a follow-up that day. Returns why it was refused, or null: an entry
     * needs a date and a reason or note, and a follow-up cannot come before the contact.
     */
    fun add(channel: String, date: String, reason: String, note: String, followUpDate: String): String? {
        val problem = when {
            date.isBlank() -> "Pick the date of the contact"
            reason.isBlank() && note.isBlank() -> "Write the reason or a note"
            followUpDate.isNotBlank() && followUpDate < date -> "The follow-up can't be before the contact"
            else -> null
        }
        if (problem != null) return problem
        viewModelScope.launch {
            repository.save(
                ContactLogEntity(
                    studentId = studentId, channel = channel, contactDate = date, reason = reason.trim(),
                    note = note.trim(), createdBy = userName, followUpDate = followUpDate,
                ),
            )
        }
        return null
    }

    /** Ticks off the follow-up of [e]. */
    fun markFollowUpDone(e: ContactLogEntity) {
        viewModelScope.launch { repository.markFollowUpDone(e.uid) }
    }

    /** Deletes [e]. */
    fun delete(e: ContactLogEntity) {
        viewModelScope.launch { repository.delete(e.uid) }
    }
}
