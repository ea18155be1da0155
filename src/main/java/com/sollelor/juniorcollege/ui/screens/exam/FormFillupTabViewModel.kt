/*
 * Holds the state for a form-fill-up list of second-year and ex-regular students, with a search
 * box and a per-student done tick. Three repository streams are combined into one ordered list,
 * which the query then narrows for display. The done and total counts come from the unfiltered
 * list. setDone writes through the repository, so the screen only changes when those observed
 * streams emit again. Every derived flow stops five seconds after its last subscriber leaves.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.byRollNo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FormFillupTabViewModel(
    private val studentRepository: StudentRepository,
    masterRepository: MasterRepository
) : ViewModel() {

    /**
     * Search text. A blank or whitespace-only value shows the whole list.
     */
    private val query = MutableStateFlow("")
    val queryState: StateFlow<String> = query
    fun onQueryChange(v: String) { query.value = v }

    /** IDs of the 2nd-Year classes. */
    private val secondYearClassIds: StateFlow<Set<Long>> =
        masterRepository.classes()
            .map { classes -> classes.filter { "2" in it.name }.map { it.id }.toSet() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /** Active 2nd-Year students followed by ex-regular students, each part
     *  sorted by roll number. */
    private val allSecondYear = combine(
        studentRepository.observeAllActive(),
        studentRepository.filter(null, null, null, null, "EX_REGULAR"),
        secondYearClassIds
    ) { regular, exRegular, secondYearIds ->
        regular.filter { it.classId in secondYearIds }.sortedWith(byRollNo { it.rollNo }) +
                exRegular.sortedWith(byRollNo { it.rollNo })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Keeps students whose name or roll number contains the query as a case-insensitive substring,
     * and keeps the order of allSecondYear. For example, the query "12" matches roll "2312" as
     * well as any name containing "12".
     */
    val students: StateFlow<List<StudentEntity>> = combine(allSecondYear, query) { list, q ->
        if (q.isBlank()) list
        else list.filter {
            it.studentName.contains(q, ignoreCase = true) || it.rollNo.contains(q, ignoreCase = true)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** How many are marked done. */
    val doneCount: StateFlow<Int> = allSecondYear.map { list -> list.count { it.formFillupDone } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Both counts ignore the search query, so typing in the search box never changes them.
     */
    val totalCount: StateFlow<Int> = allSecondYear.map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    fun setDone(student: StudentEntity, done: Boolean) {
        viewModelScope.launch {
            // copy changes only done. Every other field is written back exactly as held in the
            // passed student.
            studentRepository.updateStudent(student.copy(formFillupDone = done))
        }
    }
}
