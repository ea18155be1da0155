/*
 * State behind the attendance-marking screen: the date and the class/batch/section/stream filters,
 * the active students of that register (limited to a teacher's own class-stream pairs), the marks
 * already saved for the date, the marks the user sets, and the save. Saving writes one row per
 * student to the local database; when a sync repository is given, the marks are then uploaded in
 * the application scope and the upload state tells whether they reached the cloud.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.SectionEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.HolidayRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.data.repository.SyncRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Where the marks of the last save stand with the cloud. */
sealed interface UploadState {
    /** No upload started (or no cloud). */
    data object Idle : UploadState
    /** Upload running. */
    data object Uploading : UploadState
    /** Upload finished. */
    data object Done : UploadState
    /** Upload failed for [reason]; the marks stay saved on the phone. */
    data class Failed(val reason: String) : UploadState
}

/** The register being marked: date (yyyy-MM-dd), filters, the marks set and the save's progress. */
data class AttendanceUiState(
    val date: String = LocalDate.now().toString(),
    val classId: Long? = null,
    val batchId: Long? = null,
    val sectionId: Long? = null,
    val streamId: Long? = null,
    val markedStatus: Map<Long, AttendanceStatus> = emptyMap(),
    val saved: Boolean = false,
    val isSaving: Boolean = false,
    val upload: UploadState = UploadState.Idle,
)

/** Marks the attendance of one class register for one day. */
@OptIn(ExperimentalCoroutinesApi::class)
class AttendanceViewModel(
    studentRepo: StudentRepository,
    private val attendanceRepo: AttendanceRepository,
    masterRepo: MasterRepository,
    holidayRepo: HolidayRepository,
    private val userId: Long?,
    initialDate: String?,
    private val syncRepo: SyncRepository?,
    private val appScope: CoroutineScope,
    notUploaded: Flow<Int>,
) : ViewModel() {
    private val _state = MutableStateFlow(
        AttendanceUiState(date = initialDate?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: LocalDate.now().toString()),
    )

    /** The register's date, filters and marks. */
    val state: StateFlow<AttendanceUiState> = _state

    private val _loadedForDate = MutableStateFlow(false)

    /** True once the saved marks of the current date and register are loaded into the state. */
    val loadedForDate: StateFlow<Boolean> = _loadedForDate

    /** Class-stream pairs a teacher may mark; null = any. */
    private val allowed = MutableStateFlow<Set<Pair<Long, Long>>?>(null)

    private fun <T> Flow<List<T>>.listState(): StateFlow<List<T>> = stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Classes of the college. */
    val classes: StateFlow<List<ClassEntity>> = masterRepo.classes().listState()

    /** Batches of the college. */
    val batches: StateFlow<List<BatchEntity>> = masterRepo.batches().listState()

    /** Sections of the college. */
    val sections: StateFlow<List<SectionEntity>> = masterRepo.sections().listState()

    /** Streams of the college. */
    val streams: StateFlow<List<StreamEntity>> = masterRepo.allStreams().listState()

    private val filters = _state.map { listOf(it.classId, it.batchId, it.sectionId, it.streamId) }.distinctUntilChanged()

    /** Active students of the chosen class and stream (and batch/section when chosen), within the allowed pairs. */
    val filteredStudents: StateFlow<List<StudentEntity>> = combine(filters, allowed) { f, a -> f to a }
        .flatMapLatest { (f, a) ->
            val (classId, batchId, sectionId, streamId) = f
            if (classId == null || streamId == null || (a != null && (classId to streamId) !in a)) flowOf(emptyList())
            else studentRepo.filter(classId, batchId, sectionId, streamId, StudentStatus.ACTIVE.name)
        }.listState()

    /** Active students of the chosen class and stream that the batch/section filters leave off the register. */
    val excludedStudents: StateFlow<List<StudentEntity>> = combine(filters, filteredStudents) { f, shown -> f to shown }
        .flatMapLatest { (f, shown) ->
            val classId = f[0]
            val streamId = f[3]
            if (classId == null || streamId == null || (f[1] == null && f[2] == null)) flowOf(emptyList())
            else {
                val ids = shown.map { it.id }.toSet()
                studentRepo.filter(classId, null, null, streamId, StudentStatus.ACTIVE.name).map { all -> all.filter { it.id !in ids } }
            }
        }.listState()

    private val savedForDate: StateFlow<List<AttendanceEntity>> =
        _state.map { it.date }.distinctUntilChanged().flatMapLatest { attendanceRepo.observeForDate(it) }.listState()

    /** How many students of the register already have a saved mark for the date. */
    val alreadySavedCount: StateFlow<Int> = combine(filteredStudents, savedForDate) { students, saved ->
        val ids = saved.map { it.studentId }.toSet()
        students.count { it.id in ids }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Marks saved on this phone but not yet uploaded. */
    val notUploadedCount: StateFlow<Int> = notUploaded.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val holiday: StateFlow<Boolean> = combine(_state.map { it.date }.distinctUntilChanged(), holidayRepo.observeAll()) { d, hs ->
        hs.any { !it.isDeleted && it.date == d }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    init {
        // Each time the date or the register changes, the saved marks of that date are loaded
        // into markedStatus (students without one stay unmarked).
        viewModelScope.launch {
            combine(_state.map { it.date }.distinctUntilChanged(), filteredStudents) { d, s -> d to s }.collect { (d, students) ->
                _loadedForDate.value = false
                val saved = attendanceRepo.getForDate(d).associate { it.studentId to it.status }
                _state.update { st -> st.copy(markedStatus = students.mapNotNull { s -> saved[s.id]?.let { s.id to it } }.toMap()) }
                _loadedForDate.value = true
            }
        }
    }

    /** True when the current date is on the holiday calendar. */
    fun isHolidayDate(): StateFlow<Boolean> = holiday

    /** Limits the register to these class-stream pairs (null = no limit). */
    fun setAllowedClasses(pairs: Set<Pair<Long, Long>>?) { allowed.value = pairs }

    /** Opens the register of [iso] (yyyy-MM-dd). */
    fun setDate(iso: String) = _state.update { it.copy(date = iso, saved = false, upload = UploadState.Idle) }

    /** Opens the register of the day at UTC-midnight [millis], as the date picker reports it. */
    fun setDate(millis: Long) = setDate(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString())

    /** Picks the class. */
    fun selectClass(id: Long?) = _state.update { it.copy(classId = id, saved = false) }

    /** Picks the batch. */
    fun selectBatch(id: Long?) = _state.update { it.copy(batchId = id, saved = false) }

    /** Picks the section. */
    fun selectSection(id: Long?) = _state.update { it.copy(sectionId = id, saved = false) }

    /** Picks the stream. */
    fun selectStream(id: Long?) = _state.update { it.copy(streamId = id, saved = false) }

    /** Marks one student. */
    fun setStatus(studentId: Long, status: AttendanceStatus) =
        _state.update { it.copy(markedStatus = it.markedStatus + (studentId to status), saved = false) }

    private fun markAll(ids: List<Long>, status: AttendanceStatus) =
        _state.update { st -> st.copy(markedStatus = st.markedStatus + ids.associateWith { status }, saved = false) }

    /** Marks every one of [students] present. */
    fun markAllPresent(students: List<StudentEntity>) = markAll(students.map { it.id }, AttendanceStatus.PRESENT)

    /** Marks every one of [students] absent. */
    fun markAllAbsent(students: List<StudentEntity>) = markAll(students.map { it.id }, AttendanceStatus.ABSENT)

    /** Marks the students with these ids present. */
    @JvmName("markAllPresentIds")
    fun markAllPresent(ids: List<Long>) = markAll(ids, AttendanceStatus.PRESENT)

    /** Marks the students with these ids absent. */
    @JvmName("markAllAbsentIds")
    fun markAllAbsent(ids: List<Long>) = markAll(ids, AttendanceStatus.ABSENT)

    /**
     * Saves the register: one row per student (unmarked students count as present, as the screen
     * counts them), then starts the upload when there is a cloud.
     */
    fun save() {
        val st = _state.value
        val students = filteredStudents.value
        if (st.isSaving || students.isEmpty()) return
        _state.update { it.copy(isSaving = true, saved = false) }
        viewModelScope.launch {
            val rows = students.map { s ->
                AttendanceEntity(
                    studentId = s.id, date = st.date,
                    status = st.markedStatus[s.id] ?: AttendanceStatus.PRESENT,
                    classId = s.classId, streamId = s.streamId, sectionId = s.sectionId, batchId = s.batchId,
                    markedBy = userId,
                )
            }
            attendanceRepo.saveAll(rows)
            _state.update { it.copy(isSaving = false, saved = true, markedStatus = it.markedStatus + rows.associate { r -> r.studentId to r.status }) }
            upload()
        }
    }

    /** Uploads every mark not yet uploaded. */
    fun retryAllUploads() = upload()

    private fun upload() {
        val sync = syncRepo ?: return
        _state.update { it.copy(upload = UploadState.Uploading) }
        // The application scope keeps the upload going after the screen is left.
        appScope.launch {
            val result = runCatching { sync.syncAll() }
            _state.update {
                it.copy(
                    upload = result.fold(
                        { r -> if (r.success) UploadState.Done else UploadState.Failed(r.message.ifBlank { "upload failed" }) },
                        { e -> UploadState.Failed(e.message ?: e.javaClass.simpleName) },
                    ),
                )
            }
        }
    }
}
