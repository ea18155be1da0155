/*
 * Backs the student form (add and edit): the master lists the pickers offer, the student being
 * edited (a blank one for a new admission), and the save with its checks: name, admission number
 * and class are required, an admission number may belong to one student only (the recycle bin
 * included), and a roll number to one student of a class and stream.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The add/edit form of [studentId] (null for a new student). */
class StudentFormViewModel(
    private val studentRepository: StudentRepository,
    private val masterRepository: MasterRepository,
    private val studentId: Long?,
) : ViewModel() {
    val classes = masterRepository.classes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val streams = masterRepository.allStreams().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val batches = masterRepository.batches().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val sections = masterRepository.sections().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val courses = masterRepository.courses().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val years = masterRepository.academicYears().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The student as last loaded; null until an edited student has been read (a new one is blank at once). */
    private val _loaded = MutableStateFlow(if (studentId == null) StudentEntity() else null)
    val loaded: StateFlow<StudentEntity?> = _loaded

    /** Why the last save was refused, or null. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** The original admission and roll numbers of an edited student, which it may keep. */
    private var original: StudentEntity? = null

    init {
        if (studentId != null) viewModelScope.launch {
            val s = studentRepository.getById(studentId)
            original = s
            _loaded.value = s ?: StudentEntity()
        }
    }

    /** Clears the error once the user has seen it. */
    fun clearError() { _error.value = null }

    /**
     * Checks and saves [s] (a new row, or the edited one); [onSaved] gets its id. A refusal sets
     * [error] instead.
     */
    fun save(s: StudentEntity, onSaved: (Long) -> Unit) {
        viewModelScope.launch {
            val admissionNo = s.admissionNo.trim()
            val rollNo = s.rollNo.trim()
            val old = original
            _error.value = when {
                s.studentName.isBlank() -> "Student name is required"
                admissionNo.isBlank() -> "Admission number is required"
                s.classId == null -> "Choose a class"
                admissionNo != old?.admissionNo && studentRepository.isAdmissionNoTaken(admissionNo) ->
                    "Admission number $admissionNo is already used"
                rollNo.isNotBlank() && (rollNo != old?.rollNo || s.classId != old?.classId || s.streamId != old?.streamId) &&
                    studentRepository.isRollNoTaken(rollNo, s.classId, s.streamId) ->
                    "Roll number $rollNo is already used in this class"
                else -> null
            }
            if (_error.value != null) return@launch
            val className = masterRepository.classes().first().find { it.id == s.classId }?.name.orEmpty()
            val row = s.copy(studentName = s.studentName.trim(), admissionNo = admissionNo, rollNo = rollNo, className = className)
            if (studentId == null) {
                onSaved(studentRepository.addStudent(row))
            } else {
                studentRepository.updateStudent(row.copy(id = studentId))
                onSaved(studentId)
            }
        }
    }
}
