/*
 * Builds a data-quality report for active students, filtered by class and stream, listing who is
 * missing which profile fields or subjects and which roll numbers clash. The students flow is
 * combined with the two filter ids, and each emission is rebuilt through build, which loads
 * subject, class and stream names once per run. The result is exposed as a nullable StateFlow, and
 * shareExcel can only export after a first result exists.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.byRollNo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.comparisons.compareBy

class DataQualityViewModel(
    studentRepository: StudentRepository,
    private val masterRepository: MasterRepository,
    private val examModuleRepository: ExamModuleRepository
) : ViewModel() {

    /**
     * Feed the class and stream pickers; build reads its name maps from the same repository flows
     * separately.
     */
    val classes = masterRepository.classes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val streams = masterRepository.allStreams().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * 0 means no class filter; any other value keeps only students with that exact classId.
     */
    val classId = MutableStateFlow(0L)
    /**
     * Same rule as classId, so classId 0 with streamId 5 keeps students of every class in stream
     * 5.
     */
    val streamId = MutableStateFlow(0L)

    /** Picks the class filter (0 = all classes). */
    fun setClassId(id: Long) { classId.value = id }

    /** Picks the stream filter (0 = all streams). */
    fun setStreamId(id: Long) { streamId.value = id }

    /**
     * Stays null until the first build finishes. mapLatest cancels a build still running when the
     * student list or a filter changes. Subject assignments are read inside build and not
     * observed, so a change to them alone does not trigger a rebuild.
     */
    val result: StateFlow<DqResult?> = combine(
        studentRepository.observeAllActive(), classId, streamId
    ) { all, cId, sId ->
        Triple(all, cId, sId)
    }.mapLatest { (all, cId, sId) ->
        val scoped = all.filter { (cId == 0L || it.classId == cId) && (sId == 0L || it.streamId == sId) }
        build(scoped)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    suspend fun build(all: List<StudentEntity>): DqResult {
        // A subject id with no name maps to an empty string, which never starts with "MIL".
        val subjNameById = examModuleRepository.getSubjects().associate { it.id to it.name }
        val subjectsByStudent = examModuleRepository.allStudentSubjects()
            .groupBy({ it.studentId }, { subjNameById[it.subjectId] ?: "" })
        // first() takes the current list once per build rather than observing it.
        val classNameById = masterRepository.classes().first().associate { it.id to it.name }
        val streamNameById = masterRepository.allStreams().first().associate { it.id to it.name }

        /* -------- check definitions -------- */
        data class Check(val title: String, val predicate: (StudentEntity) -> Boolean)

        // Each check is true when the student fails it. A student with no subjects also fails the
        // MIL check.
        val checks = listOf(
            Check("No photo") { blank(it.photoUri) },
            Check("No mobile number") { blank(it.mobileNo1) },
            Check("No date of birth") { blank(it.dob) },
            Check("No father's name") { blank(it.fatherName) },
            Check("No mother's name") { blank(it.motherName) },
            Check("No address") { blank(it.address) },
            Check("No caste") { blank(it.casteCategory) },
            Check("No PEN") { blank(it.penNo) },
            Check("No APAAR ID") { blank(it.apaarId) },
            Check("No session (academic year)") { (it.academicYearId ?: 0L) == 0L },
            Check("No stream set") { (it.streamId ?: 0L) == 0L },
            Check("No class set") { (it.classId ?: 0L) == 0L },
            Check("No roll number") { blank(it.rollNo) },
            Check("No subjects") { subjectsByStudent[it.id].isNullOrEmpty() },
            Check("No MIL subject") { (subjectsByStudent[it.id] ?: emptyList()).none { s -> s.startsWith("MIL") } }
        )

        val groups = mutableListOf<DqGroup>()

        checks.forEach { check ->
            val hit = all.filter(check.predicate).sortedWith(byRollNo { it.rollNo }).map(::who)
            // Checks with no failing students get no group. The title carries the count, e.g. "No
            // PEN (3)".
            if (hit.isNotEmpty()) groups += DqGroup("${check.title} (${hit.size})", hit)
        }

        // Duplicate roll numbers within the same class + stream
        val rollGroups = all.filter { it.rollNo.isNotBlank() }
            .groupBy { Triple(it.rollNo.trim().lowercase(), it.classId, it.streamId) }
            .filterValues { it.size > 1 }
        if (rollGroups.isNotEmpty()) {
            // The count in the title is the number of clashing groups, not students. Keys are
            // trimmed and lowercased, so "12A" and " 12a" clash within the same class and stream.
            groups += DqGroup(
                "Duplicate roll no in a class + stream (${rollGroups.size})",
                rollGroups.values.flatMap { group -> group.map { "Roll ${it.rollNo} → ${it.studentName} (Adm ${it.admissionNo})" } }
            )
        }

        // Per-student detailed list
        val perStudent = all.sortedWith(
            compareBy<StudentEntity>({ classNameById[it.classId] }, { streamNameById[it.streamId] }, { it.admissionNo })
        ).mapNotNull { s ->
            val missing = checks.filter { it.predicate(s) }.map { it.title.removePrefix("No ") }
            // Titles lose their "No " prefix, e.g. "photo". Students passing every check are
            // dropped. Roll clashes are not listed here.
            if (missing.isEmpty()) null else DqStudent(
                s.rollNo,
                s.studentName,
                s.admissionNo,
                listOf(classNameById[s.classId] ?: "", streamNameById[s.streamId] ?: "").filter { it.isNotBlank() }.joinToString(" "),
                missing
            )
        }

        return DqResult(groups, perStudent, all.size)
    }

    fun who(s: StudentEntity): String =
        "${s.studentName} (Adm ${s.admissionNo}${if (s.rollNo.isNotBlank()) ", Roll ${s.rollNo}" else ""})"

    /**
     * Also treats the literal text "null", in any case and with surrounding spaces, as blank.
     */
    fun blank(v: String?): Boolean = v.isNullOrBlank() || v.trim().equals("null", true)

    fun shareExcel(context: Context, label: String) {
        // Does nothing until a result has been built.
        val r = result.value ?: return
        viewModelScope.launch {
            shareExcelJob(
                label,
                r,
                context
            )
        }
    }
}
