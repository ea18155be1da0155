/*
 * Loads and saves a student's documents row. The live row comes from the repository's observe
 * flow, and a one-time snapshot is read in init. save writes an edited copy back and reports the
 * outcome through message, which the screen resets with clearMessage. Until the init read
 * finishes, save only posts a waiting message.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.repository.StudentDocumentsRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StudentDocumentsViewModel(
    private val documentsRepository: StudentDocumentsRepository,
    studentRepository: StudentRepository,
    private val studentId: Long,
) : ViewModel() {

    /**
     * Reads the student once, not live. It shows "" before the read and falls back to "Student"
     * when no row exists.
     */
    val studentName = flow {
        emit(studentRepository.getById(studentId)?.studentName ?: "Student")
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /** Live local row; starts as `null` until the first value arrives. */
    val documents = documentsRepository.observe(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Set to true after the initial load; [save] refuses to run until then.
     */
    private val _isLoaded = MutableStateFlow(false)
    val isLoaded: StateFlow<Boolean> = _isLoaded

    /** Row fetched once when the view model is created. */
    private val _initial = MutableStateFlow<StudentDocumentsEntity?>(null)
    val initial: StateFlow<StudentDocumentsEntity?> = _initial

    /**
     * _isLoaded becomes true only after get returns, which is what lets save run.
     */
    init {
        viewModelScope.launch {
            _initial.value = documentsRepository.get(studentId)
            _isLoaded.value = true
        }
    }

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * Clears the message so the same text can be posted again later.
     */
    fun clearMessage() { _message.value = null }

    fun save(row: StudentDocumentsEntity) {
        // Calls made before loading ends set a message and write nothing.
        if (!_isLoaded.value) {
            _message.value = "Still loading — please wait"
            return
        }
        viewModelScope.launch {
            // Re-read the stored row so its existing remoteId is kept.
            val latest = documentsRepository.get(studentId)
            // A stored remoteId always wins. The incoming row's value is used only when no stored
            // row or stored remoteId exists. For example, stored "r1" with incoming null keeps
            // "r1".
            val keepRemoteId = latest?.remoteId ?: row.remoteId
            documentsRepository.save(row.copy(remoteId = keepRemoteId))
            // Set only after the repository save returns.
            _message.value = "Saved"
        }
    }
}
