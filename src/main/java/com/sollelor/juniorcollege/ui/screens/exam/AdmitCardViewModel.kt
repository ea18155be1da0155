/*
 * Turns the chosen exam, class and stream into one shared admit-card PDF. The screen sets examId,
 * classId and streamId, then calls generate. generate reads the college details, subjects, exam
 * dates and active students, and builds one card per student. It writes the batch off the main
 * thread and hands the file to the share sheet. busy stays true for the whole run, and message
 * holds validation or failure text until clearMessage resets it.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.byRollNo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Builds admit-card PDFs for all active students of a class / stream in one go.
 * Each card lists the student's subjects (up to six, by sort order) with their
 * scheduled dates for the chosen exam, and the lot goes to [DocPdf.admitCards]
 * as a single batch.
 */
class AdmitCardViewModel(
    private val studentRepository: StudentRepository,
    private val examModuleRepository: ExamModuleRepository,
    private val masterRepository: MasterRepository,
) : ViewModel() {

    /**
     * Each list starts empty and keeps its upstream collected for five seconds after the last
     * subscriber leaves, so a brief UI restart does not query again.
     */
    val exams: StateFlow<List<ExamEntity>> = examModuleRepository.observeExams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val classes: StateFlow<List<ClassEntity>> = masterRepository.classes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /** All streams, regardless of class. */
    val streams: StateFlow<List<StreamEntity>> = masterRepository.allStreams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val examId     = MutableStateFlow<Long?>(null)
    val classId    = MutableStateFlow<Long?>(null)
    val streamId   = MutableStateFlow<Long?>(null)
    val busy       = MutableStateFlow(false)
    val message    = MutableStateFlow<String?>(null)
    fun clearMessage() { message.value = null }

    fun generate(context: Context) {
        val eid = examId.value
        val cid = classId.value
        val sid = streamId.value
        // Only exam and stream are required; a null class id is passed unchanged to the student
        // filter and the schedule lookup.
        if (eid == null || sid == null) {
            message.value = "Pick an exam and a stream first"; return
        }
        viewModelScope.launch {
            busy.value = true
            try {
                val exam = examModuleRepository.getExam(eid)
                val college = masterRepository.collegeDetails().first()
                // When no college details are stored, a fixed name and address are printed
                // instead.
                val collegeName = college?.name ?: "MAPLE RIDGE ACADEMY"
                val collegeAddr = college?.address ?: "Riverside Town"

                // Subjects are indexed by id once, so each student's mapped ids resolve without
                // further queries; ids with no matching subject are dropped by mapNotNull below.
                val subjectsById = examModuleRepository.getSubjects().associateBy { it.id }
                val scheduleBySubj = examModuleRepository.scheduleDates(eid, cid, sid)

                val students = studentRepository
                    .filter(cid, null, null, sid, "ACTIVE")
                    .first()
                    .sortedWith(byRollNo { it.rollNo })
                if (students.isEmpty()) {
                    // Returning from the coroutine still runs the finally block, so busy is reset.
                    message.value = "No active students for that class / stream"; return@launch
                }

                val cards = students.map { s ->
                    val mappedIds = examModuleRepository.getStudentSubjectIds(s.id)
                    // Example: a student mapped to eight subjects with sort orders 1 to 8 gets
                    // rows only for 1 to 6, and a subject with no scheduled date gets an empty
                    // date string.
                    val rows = mappedIds.mapNotNull { subjectsById[it] }
                        .sortedBy { it.sortOrder }
                        .take(6)
                        .map { subj -> subj.name to (scheduleBySubj[subj.id] ?: "") }
                    DocPdf.AdmitCard(
                        studentName = s.studentName,
                        fatherName = s.fatherName,
                        motherName = s.motherName,
                        gender = s.gender.name.lowercase().replaceFirstChar { it.uppercase() },
                        dob = s.dob,
                        photoUri = s.photoUri,
                        rows = rows,
                    )
                }
                val batch = DocPdf.AdmitCardBatch(
                    collegeName = collegeName,
                    collegeAddress = collegeAddr,
                    examName = exam?.name ?: "Examination",
                    cards = cards,
                )
                // PDF writing runs on the IO dispatcher; a null uri means the file was not
                // produced, so an error message is shown instead of sharing.
                val uri = withContext(Dispatchers.IO) { DocPdf.admitCards(context, batch) }
                if (uri != null) PdfExporter.sharePdf(context, uri)
                else message.value = "Could not build the PDF"
            } finally { busy.value = false }
        }
    }
}
