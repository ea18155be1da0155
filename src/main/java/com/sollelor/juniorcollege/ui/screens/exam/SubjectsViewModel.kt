/*
 * Manages the subject list for the exam screens. It exposes the repository's subjects and the
 * stream choices as StateFlows. Add, edit and delete requests go to the repository, each writes an
 * audit entry, and each then posts a one-line status into message. Before writing, adds and edits
 * check the current subjects snapshot for a subject with the same name in the same stream, and
 * post a message instead when one is found. The UI reads message and calls clearMessage once it
 * has shown it.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.data.repository.AuditRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SubjectsViewModel(
    private val examModuleRepository: ExamModuleRepository,
    masterRepository: MasterRepository,
    private val auditRepository: AuditRepository,
    private val actorName: String
) : ViewModel() {

    /**
     * Stays shared for 5 seconds after the last collector leaves, so a quick screen rotation does
     * not restart the repository query; until the first emission it holds an empty list.
     */
    val subjects: StateFlow<List<SubjectEntity>> = examModuleRepository.observeSubjects()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Stream choices offered when editing a subject. */
    val streamKeys: StateFlow<List<String>> = masterRepository.allStreams()
        .map { streams -> streamOptions(streams.map { it.name }) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), streamOptions(emptyList()))

    /**
     * Holds at most one pending status text; null means there is nothing to show.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun streamOptions(names: List<String>): List<String> {
        // Fixed list; the configured stream names are not used.
        return listOf("SCIENCE", "COMMERCE", "ALL")
    }

    fun clearMessage() { _message.value = null }

    fun addSubject(name: String, stream: String, category: String, sortOrder: Int) {
        val clean = name.trim()
        // Duplicate = same name (ignoring case) within the same stream.
        val duplicate = subjects.value.any {
            // Deleted rows are skipped, so a removed subject's name can be reused; for example
            // "physics" in "science" clashes with a live "Physics" in "SCIENCE".
            it.deletedAt == null && it.stream.equals(stream, true) &&
                it.name.equals(clean, true)
        }
        if (duplicate) {
            _message.value = "\"$clean\" already exists for ${streamLabel(stream)}"
            return
        }
        // The repository write, the audit record and the success message run in this order, so the
        // message appears only after both calls return.
        viewModelScope.launch {
            examModuleRepository.addSubject(clean, stream, category, sortOrder)
            auditRepository.record(null, actorName, "SUBJECT_ADD", "$clean ($stream)")
            _message.value = "Subject \"$clean\" added"
        }
    }

    fun updateSubject(subject: SubjectEntity, name: String, stream: String, category: String, sortOrder: Int) {
        val clean = name.trim()
        // Duplicate = another subject with the same name (ignoring case) in the same stream.
        val duplicate = subjects.value.any {
            // Excluding the subject's own id lets it be saved again under its unchanged name.
            it.id != subject.id && it.deletedAt == null &&
                it.stream.equals(stream, true) && it.name.equals(clean, true)
        }
        if (duplicate) {
            _message.value = "\"$clean\" already exists for ${streamLabel(stream)}"
            return
        }
        viewModelScope.launch {
            examModuleRepository.updateSubject(
                subject.copy(name = name.trim(), stream = stream, category = category, sortOrder = sortOrder)
            )
            auditRepository.record(null, actorName, "SUBJECT_EDIT", "${name.trim()} ($stream)")
            _message.value = "Subject \"${name.trim()}\" updated"
        }
    }

    fun deleteSubject(subject: SubjectEntity) {
        viewModelScope.launch {
            // Only the id is passed; the name and stream for the audit come from the object the
            // caller holds.
            examModuleRepository.deleteSubject(subject.id)
            auditRepository.record(null, actorName, "SUBJECT_DELETED", "${subject.name} (${subject.stream})")
            _message.value = "Subject \"${subject.name}\" removed"
        }
    }
}
