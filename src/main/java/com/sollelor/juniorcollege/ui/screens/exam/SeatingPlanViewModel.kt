/*
 * Exposes classes, streams and exam rooms as state flows for a seating-plan screen, and sends room
 * saves and deletes to the room repository on the view model's scope. studentsForGroup takes one
 * snapshot of active students instead of a live stream, so its list does not change after it
 * returns.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.ExamRoomRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.byRollNo
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * masterRepository is not kept as a property; it is read only during construction to build the two
 * master-data flows.
 */
class SeatingPlanViewModel(
    private val studentRepository: StudentRepository,
    private val examRoomRepository: ExamRoomRepository,
    masterRepository: MasterRepository,
) : ViewModel() {

    /**
     * Collectors see an empty list until the first emission, and the upstream stays active for
     * 5000 ms after the last collector leaves.
     */
    val classes = masterRepository.classes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val streams = masterRepository.allStreams().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val rooms = examRoomRepository.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun saveRoom(name: String, capacity: Int, existing: ExamRoomEntity? = null) {
        // The call returns before the write finishes, so callers cannot await it.
        viewModelScope.launch { examRoomRepository.upsert(name, capacity, existing) }
    }

    fun deleteRoom(room: ExamRoomEntity) {
        viewModelScope.launch { examRoomRepository.delete(room) }
    }

    /** Active students, kept live for the counts shown beside each pick. */
    private val active = studentRepository.filter(classId = null, batchId = null, sectionId = null, streamId = null, status = "ACTIVE")
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Active students of the pick labelled [label] ("Class Stream", or the class name alone for
     * every stream of a class, or "All active students"), labelled as the screen labels picks.
     */
    fun countForGroup(label: String): Int {
        val pick = classes.value.flatMap { c ->
            (listOf<Pair<Long, String>?>(null) + streams.value.map { it.id to it.name }).map { s ->
                Triple(c.id, s?.first, listOfNotNull(c.name, s?.second).joinToString(" "))
            }
        }.firstOrNull { it.third == label }
        return active.value.count { s ->
            if (pick == null) label == "All active students"
            else s.classId == pick.first && (pick.second == null || s.streamId == pick.second)
        }
    }

    /** One-shot student list for the chosen class/stream, in roll-number order. */
    suspend fun studentsForGroup(classId: Long?, streamId: Long?): List<StudentEntity> =
        studentRepository.filter(classId = classId, batchId = null, sectionId = null, streamId = streamId, status = "ACTIVE")
            .first()
            .sortedWith(byRollNo { it.rollNo })
}
