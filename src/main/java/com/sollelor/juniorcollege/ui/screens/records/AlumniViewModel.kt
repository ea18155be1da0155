/*
 * Builds the alumni list by combining passed-out students, alumni records, streams, academic years
 * and board results into sorted AlumniRow values, and forwards manual record edits to the
 * repository. Any upstream emission recomputes the whole list, which stays shared for five seconds
 * after the last subscriber leaves.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import com.sollelor.juniorcollege.data.repository.AlumniRepository
import com.sollelor.juniorcollege.data.repository.BoardResultRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.RecordsLogic
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AlumniViewModel(
    studentRepository: StudentRepository,
    masterRepository: MasterRepository,
    private val alumniRepository: AlumniRepository,
    boardResultRepository: BoardResultRepository,
) : ViewModel() {

    /**
     * Starts as an empty list until all five flows have emitted once.
     */
    val rows: StateFlow<List<AlumniRow>> = combine(
        studentRepository.filterForList("PASSED_OUT", null),
        alumniRepository.observeAll(),
        masterRepository.allStreams(),
        masterRepository.academicYears(),
        boardResultRepository.observeAll(),
    ) { passedOut, alumni, streams, years, boardResults ->
        val streamName = streams.associate { it.id to it.name }
        val yearLabel = years.associate { it.id to it.label }
        // associateBy keeps the last entry per studentId, so a later duplicate record or board
        // result wins.
        val recordByStudent = alumni.associateBy { it.studentId }
        val boardByStudent = boardResults.associateBy { it.studentId }
        // Rows sort by passing year descending, then by last name ignoring case. A non-integer
        // year such as "2023-24" counts as 0 and goes last.
        passedOut.map { s ->
            val r = recordByStudent[s.id]
            val br = boardByStudent[s.id]
            // Computed first because the board exam year is used only when this text is not blank.
            val board = alumniBoardText(br)
            AlumniRow(
                student = s,
                stream = s.streamId?.let { streamName[it] }.orEmpty(),
                // Manual override wins; then the board exam year (only when the board text is
                // not blank); then fall back to the admission-session year.
                passingYear = r?.passingYear?.takeIf { it.isNotBlank() }
                    ?: br?.examYear?.takeIf { board.isNotBlank() && it.isNotBlank() }
                    ?: RecordsLogic.passingYearFromSession(s.academicYearId?.let { yearLabel[it] }.orEmpty()),
                record = r,
                board = board,
            )
        }.sortedWith(
            compareByDescending<AlumniRow> { it.passingYear.toIntOrNull() ?: 0 }
                .thenBy { it.student.studentName.lowercase() },
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Saves the alumni record for one student. */
    fun save(row: AlumniEntity) {
        // The rows flow reflects the save through observeAll. The coroutine is cancelled if the
        // ViewModel is cleared first.
        viewModelScope.launch { alumniRepository.save(row) }
    }
}
