/*
 * Drives the exam result sheet: the exam, class and stream picks, the sheet generate builds from
 * the exam's saved marks (one ResultRow per active student of the class + stream, counted over the
 * student's own subjects), and the exports the screen offers on it: the mark register (pages for
 * print, or an Excel workbook with a summary sheet and a sheet per class + stream), the cumulative
 * rank cards over every exam so far, the report cards PDF, and the rows for sharing to parents.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.dao.ExamMarkLine
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.ExamRules
import com.sollelor.juniorcollege.util.FileNames
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.RankList
import com.sollelor.juniorcollege.util.SimpleXlsx
import com.sollelor.juniorcollege.util.byRollNo
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The result sheet's state and exports. */
class ExamResultSheetViewModel(
    private val studentRepository: StudentRepository,
    private val examModuleRepository: ExamModuleRepository,
    private val masterRepository: MasterRepository,
) : ViewModel() {

    /** Exams, newest first, and the classes and streams as (id, name) for the dropdowns. */
    val exams = examModuleRepository.observeExams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val classes = masterRepository.classes().map { l -> l.map { it.id to it.name } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val streams = masterRepository.allStreams().map { l -> l.map { it.id to it.name } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _examId = MutableStateFlow<Long?>(null)
    private val _classId = MutableStateFlow<Long?>(null)
    private val _streamId = MutableStateFlow<Long?>(null)
    val examId: StateFlow<Long?> = _examId
    val classId: StateFlow<Long?> = _classId
    val streamId: StateFlow<Long?> = _streamId

    private val _sheet = MutableStateFlow<ResultSheet?>(null)
    /** The sheet of the current picks; null until exam, class and stream are all picked. */
    val sheet: StateFlow<ResultSheet?> = _sheet
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    fun clearMessage() { _message.value = null }

    /** Students of the last generated sheet by id (father's name and photo for the report cards). */
    private var sheetStudents: Map<Long, StudentEntity> = emptyMap()

    /** Name of the picked exam ("" when none). */
    val examName: String get() = exams.value.firstOrNull { it.id == _examId.value }?.name.orEmpty()

    fun setExamId(id: Long) { _examId.value = id }
    fun setClassId(id: Long) { _classId.value = id }
    fun setStreamId(id: Long) { _streamId.value = id }

    /** Rebuilds the sheet for the current picks; an incomplete pick clears it. */
    fun generate() {
        val e = _examId.value
        val c = _classId.value
        val s = _streamId.value
        if (e == null || c == null || s == null) { _sheet.value = null; return }
        viewModelScope.launch {
            _loading.value = true
            val exam = examModuleRepository.getExam(e)
            _sheet.value = exam?.let {
                val students = studentRepository.filter(c, null, null, s, "ACTIVE").first()
                    .sortedWith(byRollNo { st -> st.rollNo })
                sheetStudents = students.associateBy { st -> st.id }
                buildSheet(it, groupLabel(c, s), students, examModuleRepository.getExamMarkLines(e), Inputs.load(examModuleRepository))
            }
            _loading.value = false
        }
    }

    /** Hands [cb] the rows of the sheet that have marks (empty, with a message, when none). */
    fun shareResult(cb: (List<ResultRow>) -> Unit) {
        val rows = _sheet.value?.rows?.filter { it.entered }.orEmpty()
        if (rows.isEmpty()) _message.value = "Generate a sheet with entered marks first"
        cb(rows)
    }

    /**
     * Cumulative rank cards: for each class + stream, every active student's marks summed per
     * subject over all exams so far, ranked by RankList with the picked exam's pass percent.
     */
    fun printRankCards(cb: (List<RegisterBlock>) -> Unit) {
        val e = _examId.value ?: return
        viewModelScope.launch {
            val exam = examModuleRepository.getExam(e) ?: return@launch cb(emptyList())
            val inputs = Inputs.load(examModuleRepository)
            val summed = HashMap<Long, HashMap<String, RankList.Mark>>()
            for (x in examModuleRepository.observeExams().first()) {
                for (l in examModuleRepository.getExamMarkLines(x.id)) {
                    val bySubject = summed.getOrPut(l.studentId) { HashMap() }
                    val key = l.subjectName.trim()
                    val old = bySubject[key]
                    val marks = if (l.isAbsent) 0.0 else l.marks
                    bySubject[key] = if (old == null) RankList.Mark(key, marks, l.maxMarks, l.isAbsent)
                    else RankList.Mark(key, old.marks + marks, old.maxMarks + l.maxMarks, old.absent && l.isAbsent)
                }
            }
            val pages = groups(null, null).map { (key, students) ->
                val table = RankList.build(
                    students.map { st ->
                        RankList.Student(st.rollNo, st.studentName, summed[st.id]?.values?.toList().orEmpty(), inputs.own[st.id].orEmpty())
                    },
                    exam.passPercent, 0.0, inputs.order,
                )
                RegisterBlock(
                    "${key.first} ${key.second}".trim(),
                    listOf("Rank", "Roll", "Name") + table.columns + listOf("Total", "%", "Division"),
                    table.columns,
                    table.rows.map { r ->
                        listOf(if (r.rank > 0) r.rank.toString() else "-", r.rollNo, r.name) + r.cells +
                            listOf(r.total, r.percent, r.division)
                    },
                    table.rows.map { it.division },
                    emptyList(),
                )
            }.filter { it.rows.isNotEmpty() }
            cb(pages)
        }
    }

    /** The picked exam's mark register, one page per class + stream (the picked class, or all). */
    fun printMarkRegister(cb: (List<RegisterBlock>) -> Unit) {
        val e = _examId.value ?: return
        viewModelScope.launch { cb(registers(e, _classId.value, _classId.value?.let { _streamId.value })) }
    }

    /**
     * The mark register as an Excel workbook: a summary sheet, then a sheet per class + stream;
     * [onlyClassId] limits it to that class (and the picked stream). Null file when no student.
     */
    fun markRegisterXlsx(onlyClassId: Long?, cb: (File?) -> Unit) {
        val e = _examId.value ?: return cb(null)
        viewModelScope.launch {
            val regs = registers(e, onlyClassId, onlyClassId?.let { _streamId.value })
            if (regs.isEmpty()) return@launch cb(null)
            fun row(cells: List<String>, style: Int = 0) = SimpleXlsx.Row(cells.map { SimpleXlsx.Cell(it, style) })
            val summary = SimpleXlsx.Sheet(
                "Summary",
                listOf(28.0, 10.0, 10.0, 10.0, 10.0),
                listOf(row(listOf(examName), 1), row(listOf("Class / stream", "Students", "Entered", "Promoted", "Detained"), 5)) +
                    regs.map { g ->
                        row(listOf(g.label, g.rows.size.toString(), g.res.count { it != "-" }.toString(),
                            g.res.count { it == "Promoted" }.toString(), g.res.count { it == "Detained" }.toString()), 6)
                    },
            )
            val sheets = listOf(summary) + regs.map { g ->
                SimpleXlsx.Sheet(g.label.take(31), listOf(8.0, 26.0) + g.cols.map { 9.0 } + listOf(12.0, 8.0, 12.0, 16.0),
                    listOf(row(g.headers, 5)) + g.rows.map { row(it, 6) }, freezeRows = 1)
            }
            val ctx = SollelorApp.getInstance() ?: return@launch cb(null)
            val file = withContext(Dispatchers.IO) {
                runCatching {
                    FileNames.exportFile(ctx, "mark_register_${examName}", "xlsx").also { f ->
                        f.outputStream().use { SimpleXlsx.write(it, sheets) }
                    }
                }.getOrNull()
            }
            cb(file)
        }
    }

    /** One report card per student with marks on the current sheet, as a PDF to share. */
    fun reportCardsPdf(context: Context) {
        val s = _sheet.value ?: return
        viewModelScope.launch {
            val rows = s.rows.filter { it.entered }
            if (rows.isEmpty()) { _message.value = "No marks entered for this sheet"; return@launch }
            // Rank within the sheet among complete rows, ties sharing the better rank.
            val ranked = rows.filter { !it.incomplete }.sortedByDescending { it.percent }
            val college = masterRepository.collegeDetails().first()
            val cards = rows.map { r ->
                val st = sheetStudents[r.studentId]
                val rank = if (r.incomplete) "-" else (ranked.indexOfFirst { it.percent == r.percent } + 1).toString()
                DocPdf.ReportCard(
                    r.name, r.rollNo, s.groupLabel, st?.fatherName.orEmpty(), st?.photoUri,
                    r.lines.map { (sub, mark) -> Triple(sub, mark, s.subjects.firstOrNull { it.first == sub }?.second?.let(::trim).orEmpty()) },
                    "${trim(r.obtained)}/${trim(r.maxTotal)}", String.format(Locale.US, "%.1f%%", r.percent),
                    r.division, r.result, rank,
                )
            }
            val uri = withContext(Dispatchers.IO, reportCardsPdfUri(context,
                DocPdf.ReportCardBatch(college?.name ?: "MAPLE RIDGE ACADEMY", college?.address.orEmpty(), s.examName, cards)))
            if (uri != null) PdfExporter.sharePdf(context, uri) else _message.value = "Could not build the PDF"
        }
    }

    /** "Class Stream" for the given ids, from the dropdown lists. */
    private fun groupLabel(classId: Long, streamId: Long): String =
        listOfNotNull(classes.value.firstOrNull { it.first == classId }?.second,
            streams.value.firstOrNull { it.first == streamId }?.second).joinToString(" ")

    /** Active students grouped by (class name, stream name), in class then stream order. */
    private suspend fun groups(classId: Long?, streamId: Long?): List<Pair<Pair<String, String>, List<StudentEntity>>> {
        val cls = masterRepository.classes().first()
        val strs = masterRepository.allStreams().first()
        val classPos = cls.mapIndexed { i, c -> c.name to i }.toMap()
        val streamPos = strs.mapIndexed { i, s -> s.name to i }.toMap()
        return studentRepository.observeAllActive().first()
            .filter { (classId == null || it.classId == classId) && (streamId == null || it.streamId == streamId) }
            .groupBy { st -> (cls.firstOrNull { it.id == st.classId }?.name.orEmpty()) to (strs.firstOrNull { it.id == st.streamId }?.name.orEmpty()) }
            .map { (k, v) -> k to v.sortedWith(byRollNo(registerRollNo)) }
            .sortedWith(compareBy(classPosKey(classPos), streamPosKey(streamPos)))
    }

    /** The mark register pages of exam [examId] for the class / stream given (null = all). */
    private suspend fun registers(examId: Long, classId: Long?, streamId: Long?): List<RegisterBlock> {
        val exam = examModuleRepository.getExam(examId) ?: return emptyList()
        val lines = examModuleRepository.getExamMarkLines(examId)
        val inputs = Inputs.load(examModuleRepository)
        return groups(classId, streamId).map { (key, students) ->
            val sheet = buildSheet(exam, "${key.first} ${key.second}".trim(), students, lines, inputs)
            val cols = sheet.subjects.map { it.first }
            RegisterBlock(
                sheet.groupLabel,
                listOf("Roll", "Name") + cols + listOf("Total", "%", "Division", "Result"),
                cols,
                sheet.rows.map { r ->
                    val marks = r.lines.toMap()
                    listOf(r.rollNo, r.name) + cols.map { marks[it] ?: "-" } + if (r.entered)
                        listOf("${trim(r.obtained)}/${trim(r.maxTotal)}", String.format(Locale.US, "%.1f", r.percent), r.division, r.result)
                    else listOf("-", "-", r.division, r.result)
                },
                sheet.rows.map { it.result },
                cols.map { c -> RegisterSubject(c, sheet.rows.map { r -> listOf(r.rollNo, r.name, r.lines.toMap()[c] ?: "-") }) },
            )
        }
    }

    /** Subject order and each student's own subjects, read once per build. */
    private class Inputs(val order: Map<String, Int>, val own: Map<Long, Set<String>>) {
        companion object {
            suspend fun load(repo: ExamModuleRepository) = Inputs(
                repo.getSubjects().associate { it.name.trim() to it.sortOrder },
                repo.ownSubjectNamesByStudent(),
            )
        }
    }

    /** One result row per student from the exam's mark lines, counted over the student's own subjects. */
    private fun buildSheet(exam: ExamEntity, label: String, students: List<StudentEntity>, all: List<ExamMarkLine>, inputs: Inputs): ResultSheet {
        val byStudent = all.groupBy { it.studentId }
        val lower = inputs.order.mapKeys { it.key.lowercase(Locale.ROOT) }
        val subjectOrder = compareBy<ExamMarkLine> { lower[it.subjectName.trim().lowercase(Locale.ROOT)] ?: 999 }.thenBy { it.subjectName }
        val rows = students.map { st ->
            val ls = byStudent[st.id].orEmpty()
            val mine = inputs.own[st.id]
            val counted = countedLines(ls, mine).sortedWith(subjectOrder)
            ResultRow(
                studentId = st.id,
                rollNo = st.rollNo,
                name = st.studentName,
                phone = st.whatsappNo.ifBlank { st.mobileNo1 },
                entered = ls.isNotEmpty(),
                obtained = counted.filter { !it.isAbsent }.sumOf { it.marks },
                maxTotal = counted.sumOf { it.maxMarks },
                lines = counted.map { it.subjectName.trim() to if (it.isAbsent) "AB" else trim(it.marks) },
                passPercent = exam.passPercent,
                graceMarks = exam.graceMarks,
                ownDone = ownDoneCount(ls, mine),
                ownTotal = mine?.size ?: 0,
                examName = exam.name,
                subjectMarks = counted.map { ExamRules.SubjectMark(it.marks, it.maxMarks, it.isAbsent) },
            )
        }
        val subjects = students.flatMap { countedLines(byStudent[it.id].orEmpty(), inputs.own[it.id]) }
            .sortedWith(subjectOrder)
            .map { it.subjectName.trim() to it.maxMarks }
            .distinctBy { it.first }
        return ResultSheet(exam.name, label, rows, subjects)
    }
}
