/*
 * Builds the exam hub's printable documents and records its exam edits. attendanceDoc and
 * practicalDoc read one snapshot of the master data, subjects, student subject choices and
 * students, then group and sort them into ExamAttendanceSheet.Doc sheets. The export methods run
 * those builders in viewModelScope, write the file on Dispatchers.IO and share it.
 * exportYearReports gathers the session's exam marks and attendance into YearReport cards instead.
 * Every result or failure goes to the one message flow, which the UI clears with clearMessage.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.AuditRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.AcademicSession
import com.sollelor.juniorcollege.util.ExamAttendanceSheet
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.PracticalBatches
import com.sollelor.juniorcollege.util.SubjectStream
import com.sollelor.juniorcollege.util.YearReport
import com.sollelor.juniorcollege.util.byRollNo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * actorName is written as the actor of every audit record made by the create, edit, delete and
 * lock actions.
 */
class ExamHubViewModel(
    private val examModuleRepository: ExamModuleRepository,
    private val masterRepository: MasterRepository,
    private val studentRepository: StudentRepository,
    private val auditRepository: AuditRepository,
    private val attendanceRepository: AttendanceRepository,
    private val actorName: String
) : ViewModel() {

    /**
     * Each list starts as emptyList() until its first emission and keeps its upstream for 5
     * seconds after the last collector leaves, so a quick configuration change does not restart
     * the query.
     */
    val exams = examModuleRepository.observeExams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val classes = masterRepository.classes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val batches = masterRepository.batches().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val streams = masterRepository.allStreams().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * One slot shared by every action, so a newer status or error replaces an older one that has
     * not been cleared.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    fun clearMessage() { _message.value = null }

    /**
     * The exam-hall attendance sheets: one sheet per class, stream and subject,
     * listing the students of that group who take the subject.
     */
    suspend fun attendanceDoc(exam: ExamEntity, streamId: Long?): ExamAttendanceSheet.Doc {
        // Each source is read once with first(), so the document reflects a single snapshot rather
        // than live updates.
        val college = masterRepository.collegeDetails().first()
        val classNm = masterRepository.classes().first().associate { it.id to it.name }
        val streamNm = masterRepository.allStreams().first().associate { it.id to it.name }
        val subjects = examModuleRepository.getSubjects()
        // Maps each student id to the subject ids that student takes; a student with no rows is
        // absent from the map and is treated as taking nothing.
        val subjectsOf = examModuleRepository.allStudentSubjects().groupBy({ it.studentId }, { it.subjectId })

        // Keeps active students that have a stream and match every filter the exam sets, plus the
        // optional stream picked at export; a null filter matches all.
        val groups = studentRepository.observeAllActive().first()
            .filter { s ->
                s.streamId != null &&
                    (exam.targetClassId == null || s.classId == exam.targetClassId) &&
                    (exam.targetBatchId == null || s.batchId == exam.targetBatchId) &&
                    (exam.targetStreamId == null || s.streamId == exam.targetStreamId) &&
                    (streamId == null || s.streamId == streamId)
            }
            .groupBy { it.classId to it.streamId!! }
            .entries
            .sortedWith(compareBy<Map.Entry<Pair<Long?, Long>, List<StudentEntity>>> { classNm[it.key.first] ?: "" }
                .thenByDescending { streamNm[it.key.second] ?: "" })

        val sheets = ArrayList<ExamAttendanceSheet.Sheet>()
        for ((key, groupStudents) in groups) {
            val (classId, sid) = key
            val streamName = streamNm[sid] ?: ""
            // Streams without a subject family get no sheets.
            val kind = SubjectStream.keyFor(streamName) ?: continue
            val className = classNm[classId] ?: ""
            // For example, a class named "First Year" becomes "1st" and "Second Year" becomes
            // "2nd"; any other name is used unchanged.
            val classShort = when {
                className.contains("first", ignoreCase = true) -> "1st"
                className.contains("second", ignoreCase = true) -> "2nd"
                else -> className
            }
            // When the exam covers all classes, the class is added in parentheses, since several
            // classes then share one document.
            val streamLine = if (exam.targetClassId == null && className.isNotBlank())
                streamName.uppercase() + "  (" + className.uppercase() + ")"
            else
                streamName.uppercase()
            // Looked up per class and stream so each subject can print its own scheduled date.
            val dates = examModuleRepository.scheduleDates(exam.id, classId, sid)

            for (sub in subjects.filter { SubjectStream.applies(it.stream, kind) }.sortedBy { it.sortOrder }) {
                // Only students who chose this subject are listed, ordered by roll number and then
                // name; a subject nobody takes produces no sheet.
                val list = groupStudents.filter { sub.id in (subjectsOf[it.id] ?: emptyList()) }
                    .sortedWith(compareBy({ it.rollNo }, { it.studentName }))
                if (list.isEmpty()) continue
                // The sheet title drops blank parts. Stream "Science", class "First Year" and
                // subject "Physics" give "Science 1st Physics" for an all-class exam, and "Science
                // Physics" when the exam has a class.
                sheets += ExamAttendanceSheet.Sheet(
                    listOf(streamName, if (exam.targetClassId == null) classShort else "", sub.name)
                        .filter { it.isNotBlank() }.joinToString(" "),
                    streamLine,
                    sub.name,
                    FlexibleDate.toDisplay(dates[sub.id] ?: exam.examDate),
                    trimNum(exam.maxMarks),
                    list.map { ExamAttendanceSheet.Student(it.rollNo, it.studentName) }
                )
            }
        }
        // A fixed name is used when no college details are stored.
        return ExamAttendanceSheet.Doc(college?.name ?: "MAPLE RIDGE ACADEMY", exam.name, sheets)
    }

    /** Exports the exam-hall attendance sheets (PDF or Excel workbook) for one exam. */
    fun exportAttendance(context: Context, exam: ExamEntity, streamId: Long?, excel: Boolean) {
        viewModelScope.launch {
            val doc = attendanceDoc(exam, streamId)
            // An empty document means no matching student takes any subject of a stream with a
            // subject family.
            if (doc.sheets.isEmpty()) {
                _message.value = "No students with subjects for this exam — assign subjects first"
                return@launch
            }
            // The exam name's runs of non-alphanumerics become "_", edge underscores are trimmed
            // and the result is cut to 40 characters. For example, "Unit Test 1 (Sept)" gives
            // "attendance_Unit_Test_1_Sept".
            val base = "attendance_" + exam.name.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').take(40)
            if (!excel) {
                // The file is written off the main thread; a null URI is reported as a message
                // instead of being shared.
                val uri = withContext(Dispatchers.IO) { buildPdfUri(context, doc) }
                if (uri != null) PdfExporter.sharePdf(context, uri) else _message.value = "Could not build the PDF"
            } else {
                val uri = withContext(Dispatchers.IO) {
                    buildWorkbookUri(context, doc, base)
                }
                ExamAttendanceSheet.share(context, uri,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "${exam.name} — attendance sheets")
            }
        }
    }

    /**
     * Practical attendance for one class: for every practical paper of the
     * subjects the class takes, one sheet per batch of the students taking it.
     */
    suspend fun practicalDoc(title: String, classId: Long, streamId: Long?): ExamAttendanceSheet.Doc {
        val college = masterRepository.collegeDetails().first()
        // An unknown class id leaves the name blank, which the stream line then leaves out.
        val className = masterRepository.classes().first().firstOrNull { it.id == classId }?.name ?: ""
        val streamNm = masterRepository.allStreams().first().associate { it.id to it.name }
        val subjects = examModuleRepository.getSubjects()
        val subjectsOf = examModuleRepository.allStudentSubjects().groupBy({ it.studentId }, { it.subjectId })

        // Active students plus the external regulars of this class, limited to the class (and stream).
        val students = (studentRepository.observeAllActive().first() +
                studentRepository.filter(classId, null, null, null, "EX_REGULAR").first())
            .filter { it.classId == classId && it.streamId != null &&
                (streamId == null || it.streamId == streamId) }

        val sheets = mutableListOf<ExamAttendanceSheet.Sheet>()
        // Stream groups are ordered by stream name descending, as in attendanceDoc.
        for ((sid, list) in students.groupBy { it.streamId!! }.entries
            .sortedByDescending { streamNm[it.key] ?: "" }) {
            val streamName = streamNm[sid] ?: ""
            // Unlike attendanceDoc, a stream without a subject family is not skipped; it is
            // treated as "SCIENCE".
            val streamKey = SubjectStream.keyFor(streamName) ?: "SCIENCE"
            val streamLine = listOf(
                streamName.uppercase(), className.uppercase()
            ).filter { it.isNotBlank() }.joinToString("  ·  ")

            for (subj in subjects.filter { SubjectStream.applies(it.stream, streamKey) }
                .sortedBy { it.sortOrder }) {
                // Subjects that have no practical papers are skipped.
                val papers = PracticalBatches.practicalsOf(subj.name)
                if (papers.isEmpty()) continue
                // Ordering by roll number, then board roll number, then registration number
                // decides which students land in each batch.
                val taking = list.filter { subj.id in (subjectsOf[it.id] ?: emptyList()) }
                    .sortedWith(compareBy({ it.rollNo }, { it.boardRollNumber }, { it.registrationNumber }))
                if (taking.isEmpty()) continue
                // The same batches are reused for every paper of the subject, so each student
                // stays in one batch number across that subject's papers.
                val bats = PracticalBatches.split(taking)
                // One sheet per practical paper and batch.
                for (paperName in papers) bats.forEachIndexed { bi, b ->
                    sheets += ExamAttendanceSheet.Sheet(
                        "$paperName B${bi + 1}",
                        streamLine,
                        "$paperName  —  Batch ${bi + 1} of ${bats.size}  (${b.size} students)",
                        "",
                        "",
                        b.map { ExamAttendanceSheet.Student(
                            it.rollNo, it.studentName, it.boardRollNumber, it.registrationNumber) }
                    )
                }
            }
        }
        return ExamAttendanceSheet.Doc(college?.name ?: "MAPLE RIDGE ACADEMY",
            title, sheets, true)
    }

    /** Writes the practical sheets as a PDF (print it — it's a signature sheet) or a workbook. */
    fun exportPractical(context: Context, title: String, classId: Long, streamId: Long?, excel: Boolean) {
        viewModelScope.launch {
            // A blank title is replaced by ExamAttendanceSheet.practicalTitle().
            val doc = practicalDoc(title.ifBlank { ExamAttendanceSheet.practicalTitle() }, classId, streamId)
            // An empty document means no student of the class takes a subject that has practical
            // papers.
            if (doc.sheets.isEmpty()) {
                _message.value = "No students take Physics, Chemistry, Biology or IT in that class — check their subjects"
                return@launch
            }
            if (excel) {
                val uri = withContext(Dispatchers.IO) {
                    buildPracticalWorkbookUri(context, doc)
                }
                ExamAttendanceSheet.share(context, uri,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "Practical batches")
            } else {
                val uri = withContext(Dispatchers.IO) {
                    buildPdfUri(context, doc)
                }
                if (uri != null) PdfExporter.sharePdf(context, uri) else _message.value = "Could not build the PDF"
            }
        }
    }

    /**
     * Writes the year report cards of all active students of one class + stream
     * as one PDF, from the marks of the current session's exams (Jun 1 of the
     * session start year → May 31 of the next year) and the session's attendance.
     */
    fun exportYearReports(context: Context, classId: Long, streamId: Long) {
        viewModelScope.launch {
            // Shown while the cards are built; it is cleared to null just before the result is
            // shared.
            _message.value = "Building report cards…"
            val details = masterRepository.collegeDetails().first()
            val className = masterRepository.classes().first()
                .firstOrNull { it.id == classId }?.name ?: ""
            val streamName = masterRepository.allStreams().first()
                .firstOrNull { it.id == streamId }?.name ?: ""
            // Maps academic-year ids to labels, used below to work out each student's session
            // text.
            val years = masterRepository.academicYears().first().associate { it.id to it.label }

            // Only ACTIVE students of the class and stream are included, ordered by byRollNo on
            // their roll numbers.
            val students = studentRepository.filter(classId, null, null, streamId, "ACTIVE").first()
                .sortedWith(byRollNo { it.rollNo })
            if (students.isEmpty()) {
                _message.value = "No active students in that class / stream"; return@launch
            }

            // The session range is taken from today's date.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val startYear = YearReport.sessionStartYear(today)
            // For a start year Y, the range runs from "Y-06-01" to "(Y+1)-05-31" inclusive.
            val from = "$startYear-06-01"
            val to = "${startYear + 1}-05-31"

            val ids = students.map { it.id }.toSet()
            val marks = HashMap<Long, Map<Long, List<YearReport.Mark>>>()

            // The session's exams for this class + stream that have marks for these students.
            val exams = examModuleRepository.observeExams().first()
                .filter { e ->
                    (e.targetClassId == null || e.targetClassId == classId) &&
                    (e.targetStreamId == null || e.targetStreamId == streamId) &&
                    (e.examDate.isBlank() ||
                        FlexibleDate.normalizeToIso(e.examDate)?.let { it in from..to } != false)
                }
                .sortedWith(compareBy({ FlexibleDate.normalizeToIso(it.examDate) ?: "" }, { it.name }, { it.id }))
                .filter { e ->
                    val byStudent = examModuleRepository.getExamMarkLines(e.id)
                        .filter { it.studentId in ids }
                        .groupBy({ it.studentId }, { YearReport.Mark(it.subjectName, it.marks, it.maxMarks, it.isAbsent) })
                    if (byStudent.isNotEmpty()) marks[e.id] = byStudent
                    byStudent.isNotEmpty()
                }

            // Attendance stops at today while the session is still running. minOf on ISO strings
            // picks the earlier date.
            val att = attendanceRepository
                .aggregateByStudentForRange(from, minOf(to, today))
                .associateBy { it.studentId }

            // Subject sort orders are keyed by lowercase name, so the order matches regardless of
            // the name's case.
            val order = examModuleRepository.getSubjects()
                .associate { it.name.lowercase() to it.sortOrder }

            // The session text needs the student's academic year, its label and
            // AcademicSession.forStudent; if any of them is missing the text is "". A student with
            // no attendance row gets 0 total and 0 present.
            val reportStudents = students.map { st ->
                val session = st.academicYearId
                    ?.let { years[it] }
                    ?.let { AcademicSession.forStudent(it, className) }
                    ?: ""
                YearReport.Student(st.id, st.studentName, st.rollNo, st.fatherName, st.dob, st.photoUri,
                    session, att[st.id]?.total ?: 0, att[st.id]?.present ?: 0)
            }
            // For example, class "Second Year" and stream "Science" give the section "Second Year
            // Science"; blank parts are dropped.
            val section = listOf(className, streamName).filter { it.isNotBlank() }.joinToString(" ")
            val reportExams = exams.map { YearReport.Exam(it.id, it.name, it.passPercent, it.graceMarks) }

            val cards = YearReport.build(reportStudents, section, reportExams, marks, order,
                examModuleRepository.ownSubjectNamesByStudent())

            val uri = withContext(Dispatchers.IO) {
                yearReportUri(context, details, cards)
            }
            // The progress text is cleared first, so only a failure leaves a message.
            _message.value = null
            if (uri != null) {
                PdfExporter.sharePdf(context, uri)
            } else {
                _message.value = "Could not build the PDF"
            }
        }
    }

    /** Creates a new exam from the hub's New-exam form. */
    fun createExam(f: NewExamForm) {
        viewModelScope.launch {
            // The audit detail and the message use the trimmed name, and the numbers are formatted
            // by trimNum.
            examModuleRepository.createExam(f.name, f.date, f.maxMarks, f.classId, f.batchId, f.streamId,
                f.passPercent, f.graceMarks)
            auditRepository.record(null, actorName, "EXAM_CREATE",
                "${f.name.trim()} · out of ${trimNum(f.maxMarks)} · pass ${trimNum(f.passPercent)}%")
            _message.value = "Exam \"${f.name.trim()}\" created"
        }
    }

    /** Saves an exam from the hub's Edit dialog (keeps its lock and other fields). */
    fun updateExam(exam: com.sollelor.juniorcollege.data.local.entity.ExamEntity, f: NewExamForm) {
        viewModelScope.launch {
            // copy keeps every field the form does not set, including the lock state.
            examModuleRepository.updateExam(exam.copy(
                name = f.name, examDate = f.date, maxMarks = f.maxMarks,
                passPercent = f.passPercent, graceMarks = f.graceMarks,
                targetClassId = f.classId, targetBatchId = f.batchId, targetStreamId = f.streamId
            ))
            // A rename is logged with both the old name and the new name; otherwise only the
            // trimmed name is logged.
            auditRepository.record(null, actorName, "EXAM_EDIT",
                if (exam.name != f.name.trim()) "\"${exam.name}\" renamed to \"${f.name.trim()}\"" else f.name.trim())
            _message.value = "Exam saved"
        }
    }

    /** Deletes an exam and records it in the audit log. */
    fun deleteExam(exam: com.sollelor.juniorcollege.data.local.entity.ExamEntity) {
        viewModelScope.launch {
            // No message is set, so the updated exams flow is the only sign the delete happened.
            examModuleRepository.deleteExam(exam.id)
            auditRepository.record(null, actorName, "EXAM_DELETED", exam.name)
        }
    }

    /** Locks / unlocks an exam. */
    fun toggleLock(exam: com.sollelor.juniorcollege.data.local.entity.ExamEntity) {
        viewModelScope.launch {
            // The audit action is chosen from the state before the toggle: a locked exam is
            // recorded as EXAM_UNLOCK.
            examModuleRepository.setExamLocked(exam.id, !exam.locked)
            auditRepository.record(null, actorName,
                if (exam.locked) "EXAM_UNLOCK" else "EXAM_LOCKED", exam.name)
        }
    }
}
