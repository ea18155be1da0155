/*
 * Backs a bulk promotion screen: class, stream and batch lists as state, active-student counts for
 * a chosen group, and promote or pass-out moves. Each move runs in StudentRepository, then is
 * audited under actorName with the returned count, then reported through the caller's callback.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.AuditRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PromotionViewModel(
    private val studentRepository: StudentRepository,
    masterRepository: MasterRepository,
    private val auditRepository: AuditRepository,
    private val actorName: String,
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps each upstream alive five seconds after the last collector
     * leaves, so rotation does not restart it; lists start empty.
     */
    val classes = masterRepository.classes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val streams = masterRepository.allStreams().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val batches = masterRepository.batches().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    suspend fun countActive(classId: Long, streamId: Long?): Int = studentRepository.countActiveIn(classId, streamId)
    suspend fun countActiveInBatch(classId: Long, batchId: Long?): Int = studentRepository.countActiveInBatch(classId, batchId)

    /**
     * onDone runs only after both the move and the audit finish; if the ViewModel is cleared
     * first, the coroutine is cancelled and onDone never runs.
     */
    fun promote(fromClass: Long, streamId: Long?, toClass: Long, toBatch: Long?, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val moved = studentRepository.promote(fromClass, streamId, toClass, toBatch)
            auditRepository.record(null, actorName, "PROMOTE", "$moved students: class $fromClass -> $toClass")
            onDone("Promoted $moved student(s)")
        }
    }

    fun markPassedOut(classId: Long, batchId: Long?, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val moved = studentRepository.markPassedOut(classId, batchId)
            auditRepository.record(null, actorName, "PASSED_OUT", "$moved students in class $classId")
            onDone("Marked $moved student(s) as Passed Out")
        }
    }
}
