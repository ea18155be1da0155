/*
 * State behind the reports screen: the active students (all, and narrowed by the chosen class and
 * stream for the student-list export), the master lists, the columns picked for the CSV, and the
 * per-stream subject-count tables.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.CSV_HEADERS
import com.sollelor.juniorcollege.data.repository.CsvRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.StudentStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The reports screen's students, filters, export columns and subject tables. */
class ReportsViewModel(
    studentRepo: StudentRepository,
    masterRepo: MasterRepository,
    private val csvRepository: CsvRepository,
    examModuleRepo: ExamModuleRepository,
) : ViewModel() {
    /** One stream's subject-wise counts; [subjectIds] maps a subject name to its id. */
    data class SubjectTable(val streamId: Long, val streamName: String, val table: StudentStats.Matrix, val subjectIds: Map<String, Long>)

    private fun <T> Flow<List<T>>.listState(): StateFlow<List<T>> = stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Every active student. */
    val allActive: StateFlow<List<StudentEntity>> = studentRepo.observeAllActive().listState()

    /** Classes. */
    val classes: StateFlow<List<ClassEntity>> = masterRepo.classes().listState()

    /** Streams. */
    val streams: StateFlow<List<StreamEntity>> = masterRepo.allStreams().listState()

    /** Batches. */
    val batches: StateFlow<List<BatchEntity>> = masterRepo.batches().listState()

    private val _classId = MutableStateFlow<Long?>(null)
    private val _streamId = MutableStateFlow<Long?>(null)
    private val _columns = MutableStateFlow(CSV_HEADERS.toList())

    /** Class of the student list; null = all. */
    val selectedClassId: StateFlow<Long?> = _classId

    /** Stream of the student list; null = all. */
    val selectedStreamId: StateFlow<Long?> = _streamId

    /** Columns of the CSV export, in [CSV_HEADERS] order. */
    val selectedColumns: StateFlow<List<String>> = _columns

    /** Active students of the chosen class and stream. */
    val students: StateFlow<List<StudentEntity>> = combine(allActive, _classId, _streamId) { all, c, s ->
        all.filter { (c == null || it.classId == c) && (s == null || it.streamId == s) }
    }.listState()

    /** Subject-wise counts per stream. */
    val subjectTables: StateFlow<List<SubjectTable>> = combine(allActive, examModuleRepo.observeSubjects(), classes, streams) { st, su, c, s ->
        subjectTables(st, su, c, s, examModuleRepo)
    }.listState()

    /** Picks the class of the student list (null = all). */
    fun selectClass(id: Long?) { _classId.value = id }

    /** Picks the stream of the student list (null = all). */
    fun selectStream(id: Long?) { _streamId.value = id }

    /** Adds or removes a CSV column. */
    fun toggleColumn(column: String) {
        _columns.value = if (column in _columns.value) _columns.value - column else CSV_HEADERS.filter { it in _columns.value || it == column }
    }

    /** Writes the chosen students with the chosen columns to [uri]. */
    fun exportCsv(uri: Uri) {
        viewModelScope.launch { csvRepository.exportStudents(uri, students.value, selectedColumns.value) }
    }
}
