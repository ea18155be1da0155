/*
 * Drives a student's subject selection: on creation it resolves the student's stream, loads the
 * subjects for that stream and restores saved choices into one StateFlow. setMil and
 * toggleElective each replace the whole state with an edited copy. save writes those choices plus
 * every compulsory subject.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.SubjectStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class StudentSubjectsViewModel(
    private val studentRepository: StudentRepository,
    private val masterRepository: MasterRepository,
    private val examModuleRepository: ExamModuleRepository,
    private val studentId: Long,
) : ViewModel() {

    private val _state = MutableStateFlow(SubjectSelectionState())
    val state: StateFlow<SubjectSelectionState> = _state

    init {
        viewModelScope.launch {
            val student = studentRepository.getById(studentId)
            // A student without a stream id, or with an id matching no stream, yields a null name.
            val streamName = student?.streamId?.let { sid ->
                masterRepository.allStreams().first().firstOrNull { it.id == sid }?.name
            }
            val stream = SubjectStream.keyFor(streamName)
            // A name with no stream key shows no subjects at all rather than every subject.
            val subjects = if (stream == null) emptyList()
            else examModuleRepository.observeSubjects().first()
                .filter { SubjectStream.applies(it.stream, stream) }

            val selected = examModuleRepository.getStudentSubjectIds(studentId)
            _state.value = SubjectSelectionState(
                stream = stream,
                subjects = subjects,
                milId = subjects.firstOrNull { it.category == "MIL" && it.id in selected }?.id,
                electiveIds = subjects.filter { it.category == "ELECTIVE" && it.id in selected }
                    .map { it.id }.toSet(),
            )
        }
    }

    fun setMil(subjectId: Long) {
        _state.value = _state.value.copy(milId = subjectId)
    }

    fun toggleElective(subjectId: Long) {
        val s = _state.value
        // Science students may pick at most two electives.
        val max = if (s.stream == "SCIENCE") 2 else Int.MAX_VALUE
        // A selected elective is always removed; adding past the cap is ignored, so with two
        // science electives chosen a third tap changes nothing.
        val next = if (subjectId in s.electiveIds) s.electiveIds - subjectId else {
            if (s.electiveIds.size < max) s.electiveIds + subjectId else s.electiveIds
        }
        _state.value = _state.value.copy(electiveIds = next)
    }

    fun save() {
        val s = _state.value
        val compulsoryIds = s.subjects.filter { it.category == "COMPULSORY" }.map { it.id }
        val selected = buildList {
            s.milId?.let { add(it) }
            addAll(compulsoryIds)
            addAll(s.electiveIds)
        }
        viewModelScope.launch {
            examModuleRepository.setStudentSubjects(studentId, selected)
            // Set only after setStudentSubjects returns, so saved marks a finished write.
            _state.value = _state.value.copy(saved = true)
        }
    }
}
