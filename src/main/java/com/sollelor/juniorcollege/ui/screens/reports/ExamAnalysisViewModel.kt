/*
 * Drives the exam analysis: for the picked exam and class + stream it reads the saved marks and
 * works out the pass summary, the toppers, each subject's average, pass rate and top score
 * (weakest first), and, against the previous exam with marks for the same group, who improved or
 * dropped by 3 percentage points or more. Percentages count each student's own subjects and the
 * exam's grace marks, as the result sheet does.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.dao.ExamMarkLine
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.ContactActions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The figures of one exam for one class + stream. [subjects] run weakest (lowest average) first. */
data class ExamAnalysis(
    val examName: String,
    val group: String,
    val entered: Int,
    val classSize: Int,
    val passed: Int,
    val avgPercent: Double,
    val highPercent: Double,
    val lowPercent: Double,
    val toppers: List<Topper>,
    val subjects: List<SubjectStat>,
    val previousExamName: String?,
    val improved: List<Change>,
    val dropped: List<Change>,
) {
    /** A top student and the percentage. */
    data class Topper(val name: String, val rollNo: String, val percent: Double)
    /** One subject: average mark %, share of students at or above the pass %, best mark %. */
    data class SubjectStat(val subject: String, val avgPercent: Double, val passRate: Double, val topPercent: Double)
    /** A student's percentage in the previous exam and now; [delta] = now - before. */
    data class Change(val name: String, val before: Double, val now: Double, val delta: Double)
}

/** The analysis screen's picks and result. */
class ExamAnalysisViewModel(
    private val studentRepository: StudentRepository,
    private val examModuleRepository: ExamModuleRepository,
    masterRepository: MasterRepository,
) : ViewModel() {
    val exams = examModuleRepository.observeExams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val classes = masterRepository.classes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val streams = masterRepository.allStreams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _examId = MutableStateFlow<Long?>(null)
    private val _classId = MutableStateFlow<Long?>(null)
    private val _streamId = MutableStateFlow<Long?>(null)
    val examId: StateFlow<Long?> = _examId
    val classId: StateFlow<Long?> = _classId
    val streamId: StateFlow<Long?> = _streamId
    private val _analysis = MutableStateFlow<ExamAnalysis?>(null)
    /** Null until exam, class and stream are all picked. */
    val analysis: StateFlow<ExamAnalysis?> = _analysis
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    fun setExam(id: Long) { _examId.value = id; recompute() }
    fun setClass(id: Long) { _classId.value = id; recompute() }
    fun setStream(id: Long) { _streamId.value = id; recompute() }

    private fun recompute() {
        val e = _examId.value
        val c = _classId.value
        val s = _streamId.value
        if (e == null || c == null || s == null) { _analysis.value = null; return }
        viewModelScope.launch {
            _loading.value = true
            val all = examModuleRepository.observeExams().first()
            val exam = all.firstOrNull { it.id == e }
            val students = studentRepository.filter(c, null, null, s, "ACTIVE").first()
            val own = examModuleRepository.ownSubjectNamesByStudent()
            val group = listOfNotNull(classes.value.firstOrNull { it.id == c }?.name,
                streams.value.firstOrNull { it.id == s }?.name).joinToString(" ")
            _analysis.value = exam?.let { analyse(it, all, students, own, group) }
            _loading.value = false
        }
    }

    private suspend fun analyse(exam: ExamEntity, all: List<ExamEntity>, students: List<StudentEntity>,
                                own: Map<Long, Set<String>>, group: String): ExamAnalysis {
        val ids = students.map { it.id }.toSet()
        val lines = examModuleRepository.getExamMarkLines(exam.id).filter { it.studentId in ids }
            .groupBy { it.studentId }.mapValues { (sid, ls) -> countedLines(ls, own[sid]) }
        val pct = lines.mapValues { (_, ls) -> percentOf(ls, exam.graceMarks) }
        val byId = students.associateBy { it.id }
        val subjects = lines.values.flatten().groupBy { it.subjectName.trim() }.map { (name, ls) ->
            val each = ls.map { if (it.maxMarks > 0 && !it.isAbsent) it.marks * 100.0 / it.maxMarks else 0.0 }
            ExamAnalysis.SubjectStat(name, each.average(), each.count { it >= exam.passPercent } * 100.0 / each.size, each.max())
        }.sortedBy { it.avgPercent }

        // The previous exam: the next older one (exams come newest first) with marks for this group.
        var previous: ExamEntity? = null
        var before: Map<Long, Double> = emptyMap()
        for (x in all.dropWhile { it.id != exam.id }.drop(1)) {
            val prev = examModuleRepository.getExamMarkLines(x.id).filter { it.studentId in ids }.groupBy { it.studentId }
            if (prev.isNotEmpty()) {
                previous = x
                before = prev.mapValues { (sid, ls) -> percentOf(countedLines(ls, own[sid]), x.graceMarks) }
                break
            }
        }
        val changes = pct.keys.filter { it in before }.map { sid ->
            ExamAnalysis.Change(byId[sid]?.studentName.orEmpty(), before.getValue(sid), pct.getValue(sid), pct.getValue(sid) - before.getValue(sid))
        }
        return ExamAnalysis(
            examName = exam.name,
            group = group,
            entered = pct.size,
            classSize = students.size,
            passed = pct.values.count { it >= exam.passPercent },
            avgPercent = pct.values.average().takeIf { !it.isNaN() } ?: 0.0,
            highPercent = pct.values.maxOrNull() ?: 0.0,
            lowPercent = pct.values.minOrNull() ?: 0.0,
            toppers = pct.entries.sortedByDescending { it.value }.take(5).map { (sid, p) ->
                ExamAnalysis.Topper(byId[sid]?.studentName.orEmpty(), byId[sid]?.rollNo.orEmpty(), p)
            },
            subjects = subjects,
            previousExamName = previous?.name,
            improved = changes.filter { it.delta >= 3 }.sortedByDescending { it.delta }.take(5),
            dropped = changes.filter { it.delta <= -3 }.sortedBy { it.delta }.take(5),
        )
    }

    /** Percentage of the lines' marks (absent = 0) plus [grace], capped at the maximum. */
    private fun percentOf(ls: List<ExamMarkLine>, grace: Double): Double {
        val max = ls.sumOf { it.maxMarks }
        if (max <= 0) return 0.0
        val obtained = ls.filter { !it.isAbsent }.sumOf { it.marks }
        return minOf(obtained + grace, max) * 100.0 / max
    }
}

/** Shares the text [text] builds through the system share sheet, titled [title]. */
fun share(context: Context, title: String, text: () -> String) {
    ContactActions.shareText(context, title + "\n\n" + text())
}
