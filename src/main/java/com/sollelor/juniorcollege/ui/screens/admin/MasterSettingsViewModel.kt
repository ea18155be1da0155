/*
 * Holds the master lists of Master Settings (academic years, courses, streams, classes, batches,
 * sections) and the college's details, and makes their changes through the data/repository
 * helpers over SyncRepository. New names must be non-blank and not already in the list; a row
 * that students (or, for a course, streams) still use is refused for deletion. Every outcome is
 * told through message.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.repository.AcademicYearInserter
import com.sollelor.juniorcollege.data.repository.BatchNameSetter
import com.sollelor.juniorcollege.data.repository.CourseCreator
import com.sollelor.juniorcollege.data.repository.CourseDeleter
import com.sollelor.juniorcollege.data.repository.CourseInUseChecker
import com.sollelor.juniorcollege.data.repository.CourseNameSetter
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.SectionDeleter
import com.sollelor.juniorcollege.data.repository.SectionHasStudents
import com.sollelor.juniorcollege.data.repository.SectionInserter
import com.sollelor.juniorcollege.data.repository.SectionNameSetter
import com.sollelor.juniorcollege.data.repository.SyncRepository
import com.sollelor.juniorcollege.data.repository.deleteAcademicYearById
import com.sollelor.juniorcollege.data.repository.deleteClassById
import com.sollelor.juniorcollege.data.repository.isAcademicYearInUse
import com.sollelor.juniorcollege.data.repository.isClassInUse
import com.sollelor.juniorcollege.data.repository.renameAcademicYear
import com.sollelor.juniorcollege.data.repository.renameClass
import com.sollelor.juniorcollege.util.ActivityLog
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The kinds of master list Master Settings edits, with the heading each is shown under. */
enum class MasterKind(val title: String, val one: String) {
    YEAR("Academic years", "academic year"), COURSE("Courses", "course"), STREAM("Streams", "stream"),
    CLASS("Classes", "class"), BATCH("Batches", "batch"), SECTION("Sections", "section")
}

/** One row of a master list: its id and its name. */
data class MasterItem(val id: Long, val name: String)

/** Master lists and college details. */
class MasterSettingsViewModel(
    master: MasterRepository,
    private val sync: SyncRepository,
) : ViewModel() {
    private val dao = sync.masterDao

    /** Every master list by kind, in id order. */
    val lists: StateFlow<Map<MasterKind, List<MasterItem>>> = combine(
        combine(master.academicYears(), master.courses(), master.allStreams()) { y, c, s ->
            mapOf(
                MasterKind.YEAR to y.map { MasterItem(it.id, it.label) },
                MasterKind.COURSE to c.map { MasterItem(it.id, it.name) },
                MasterKind.STREAM to s.map { MasterItem(it.id, it.name) },
            )
        },
        combine(master.classes(), master.batches(), master.sections()) { cl, b, se ->
            mapOf(
                MasterKind.CLASS to cl.map { MasterItem(it.id, it.name) },
                MasterKind.BATCH to b.map { MasterItem(it.id, it.name) },
                MasterKind.SECTION to se.map { MasterItem(it.id, it.name) },
            )
        },
    ) { a, b -> a + b }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** The college's details; null until saved once. */
    val college: StateFlow<CollegeDetailsEntity?> = master.collegeDetails()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _message = MutableStateFlow<String?>(null)
    /** The outcome of the last change, for the user. */
    val message: StateFlow<String?> = _message

    /** Saves the college's name, address, phone and email; the name may not be blank. */
    fun saveCollege(name: String, address: String, phone: String, email: String) {
        if (name.isBlank()) { _message.value = "Enter the college name"; return }
        viewModelScope.launch {
            dao.upsertCollegeDetails(CollegeDetailsEntity(1, name.trim(), address.trim(), phone.trim(), email.trim()))
            _message.value = "College details saved"
        }
    }

    /** The problem with [name] as a new name in [kind]'s list (other than row [exceptId]), or null. */
    private suspend fun nameProblem(kind: MasterKind, name: String, exceptId: Long = -1): String? {
        if (name.isBlank()) return "Enter a name"
        val taken = currentNames(kind).any { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) }
        return if (taken) "\"${name.trim()}\" is already in ${kind.title}" else null
    }

    private suspend fun currentNames(kind: MasterKind): List<MasterItem> = when (kind) {
        MasterKind.YEAR -> dao.observeAcademicYears().first().map { MasterItem(it.id, it.label) }
        MasterKind.COURSE -> dao.observeCourses().first().map { MasterItem(it.id, it.name) }
        MasterKind.STREAM -> dao.observeAllStreams().first().map { MasterItem(it.id, it.name) }
        MasterKind.CLASS -> dao.observeClasses().first().map { MasterItem(it.id, it.name) }
        MasterKind.BATCH -> dao.observeBatches().first().map { MasterItem(it.id, it.name) }
        MasterKind.SECTION -> dao.observeSections().first().map { MasterItem(it.id, it.name) }
    }

    /** Adds [name] to [kind]'s list; a stream is added under the course [courseId]. */
    fun add(kind: MasterKind, name: String, courseId: Long? = null) {
        viewModelScope.launch {
            nameProblem(kind, name)?.let { _message.value = it; return@launch }
            val n = name.trim()
            val remoteId = UUID.randomUUID().toString()
            when (kind) {
                MasterKind.YEAR -> AcademicYearInserter(sync).insert(n, remoteId)
                MasterKind.COURSE -> CourseCreator(sync)(n, remoteId)
                MasterKind.STREAM -> {
                    val course = courseId ?: dao.observeCourses().first().firstOrNull()?.id
                    if (course == null) { _message.value = "Add a course first"; return@launch }
                    dao.upsertStream(StreamEntity(name = n, courseId = course, remoteId = remoteId))
                }
                MasterKind.CLASS -> dao.upsertClass(ClassEntity(name = n, remoteId = remoteId))
                MasterKind.BATCH -> dao.upsertBatch(BatchEntity(name = n, remoteId = remoteId))
                MasterKind.SECTION -> SectionInserter(sync).insert(n, remoteId)
            }
            ActivityLog.log("masters", "${kind.title}: added", n)
            _message.value = "Added $n"
        }
    }

    /** Renames row [id] of [kind]'s list to [name]. */
    fun rename(kind: MasterKind, id: Long, name: String) {
        viewModelScope.launch {
            nameProblem(kind, name, id)?.let { _message.value = it; return@launch }
            val n = name.trim()
            when (kind) {
                MasterKind.YEAR -> sync.renameAcademicYear(id, n)
                MasterKind.COURSE -> CourseNameSetter(sync)(id, n)
                MasterKind.STREAM -> dao.observeAllStreams().first().firstOrNull { it.id == id }?.let { dao.upsertStream(it.copy(name = n)) }
                MasterKind.CLASS -> sync.renameClass(id, n)
                MasterKind.BATCH -> BatchNameSetter(sync).update(id, n)
                MasterKind.SECTION -> SectionNameSetter(sync).update(id, n)
            }
            ActivityLog.log("masters", "${kind.title}: renamed", n)
            _message.value = "Renamed to $n"
        }
    }

    /** True for the kinds whose rows can be deleted here. */
    fun canDelete(kind: MasterKind): Boolean = kind in DELETABLE

    /** Deletes row [id] of [kind]'s list ([name] for the message), unless it is in use. */
    fun delete(kind: MasterKind, id: Long, name: String) {
        viewModelScope.launch {
            val inUse = when (kind) {
                MasterKind.YEAR -> sync.isAcademicYearInUse(id)
                MasterKind.COURSE -> CourseInUseChecker(sync)(id)
                MasterKind.CLASS -> sync.isClassInUse(id)
                MasterKind.SECTION -> SectionHasStudents(sync).check(id)
                else -> return@launch
            }
            if (inUse) { _message.value = "$name is in use and can't be deleted"; return@launch }
            when (kind) {
                MasterKind.YEAR -> sync.deleteAcademicYearById(id)
                MasterKind.COURSE -> CourseDeleter(sync)(id)
                MasterKind.CLASS -> sync.deleteClassById(id)
                else -> SectionDeleter(sync).delete(id)
            }
            ActivityLog.log("masters", "${kind.title}: deleted", name)
            _message.value = "Deleted $name"
        }
    }

    private companion object {
        val DELETABLE = setOf(MasterKind.YEAR, MasterKind.COURSE, MasterKind.CLASS, MasterKind.SECTION)
    }
}
