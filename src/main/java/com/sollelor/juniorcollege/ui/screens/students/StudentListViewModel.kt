/*
 * Backs a student list screen: a route filter string fixes a status and gender scope once at
 * construction, while a search query and class, stream and batch selections change at runtime. The
 * debounced query and the filters combine into one pair, which picks either the scoped repository
 * list or a repository search and then narrows the result in memory. Master lists and per-student
 * attendance percentages are exposed as StateFlows that stop collecting upstream five seconds
 * after the last subscriber leaves.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.ui.screens.reports.SessionAttendance

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class StudentListViewModel(
    private val repository: StudentRepository,
    attendanceRepository: AttendanceRepository,
    masterRepository: MasterRepository,
    filter: String,
) : ViewModel() {

    /**
     * Raw search text; students sees it only after 200 ms without a change, while queryState
     * exposes every value at once.
     */
    private val query = MutableStateFlow("")

    private val _filters = MutableStateFlow(StudentListFilters())
    val filters: StateFlow<StudentListFilters> = _filters

    val classes = masterRepository.classes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val streams = masterRepository.allStreams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val batches = masterRepository.batches()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Unknown filter strings fall back to the "All Students" label, and through statusFilter and
     * genderFilter to no status or gender restriction.
     */
    val filterLabel = when (filter) {
        "boys" -> "Boys (Active)"
        "girls" -> "Girls (Active)"
        "active" -> "Active Students"
        "alumni" -> "Alumni (Passed Out)"
        "ex_regular" -> "Ex-Regular"
        "discontinued" -> "Discontinued"
        "inactive" -> "Inactive / Other"
        else -> "All Students"
    }

    private val statusFilter =
        when (filter) {
            "active" -> "ACTIVE"
            "alumni" -> "PASSED_OUT"
            "ex_regular" -> "EX_REGULAR"
            "discontinued" -> "DISCONTINUED"
            // Gender lists show active students only.
            "boys", "girls" -> "ACTIVE"
            else -> null
        }

    /**
     * The "inactive" view loads with a null status filter, and students then drops the four
     * mainStatuses so that only other statuses remain.
     */
    private val onlyOther = filter == "inactive"
    private val mainStatuses =
        setOf("ACTIVE", "PASSED_OUT",
            "EX_REGULAR", "DISCONTINUED")
    private val genderFilter =
        when (filter) {
            "boys" -> "MALE"
            "girls" -> "FEMALE"
            else -> null
        }

    /** studentId → attendance percent. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val attendancePercents =
        SessionAttendance.observe(attendanceRepository)
            .map { list -> list.associate { it.studentId to (if (it.total > 0) it.present * 100 / it.total else 0) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * flatMapLatest cancels the previous repository flow whenever the query or filters emit, so a
     * stale list never overwrites a newer selection.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val students: StateFlow<List<StudentEntity>> = combine(
        query.debounce(200), _filters, ::Pair,
    )
        .flatMapLatest { (q, f) ->
            val base = if (q.isBlank())
                // For example, filter "boys" passes status ACTIVE and gender MALE, while "all"
                // passes null for both.
                repository.filterForList(statusFilter, genderFilter)
            else
                repository.search(q)
            // A null filter field matches every student; with classId 3 set, a student in class 4
            // is dropped.
            base.map { list ->
                list.filter { s ->
                    // The "inactive" view hides main statuses unless a search is active.
                    (!onlyOther || q.isNotBlank() || s.status.name !in mainStatuses) &&
                        (f.classId == null || s.classId == f.classId) &&
                        (f.streamId == null || s.streamId == f.streamId) &&
                        (f.batchId == null || s.batchId == f.batchId)
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun onQueryChange(value: String) {
        query.value = value
    }

    fun setClassFilter(id: Long?) = _filters.update { it.copy(classId = id) }
    fun setStreamFilter(id: Long?) = _filters.update { it.copy(streamId = id) }
    fun setBatchFilter(id: Long?) = _filters.update { it.copy(batchId = id) }
    /**
     * Replaces all three selections with a fresh StudentListFilters() and leaves the search query
     * unchanged.
     */
    fun clearFilters() = _filters.update { StudentListFilters() }

    val queryState: StateFlow<String> = query
}
