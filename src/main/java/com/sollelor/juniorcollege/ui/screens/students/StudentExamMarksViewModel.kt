/*
 * Holds the state for entering one student's marks in one exam and writes back only the marks that
 * changed. On creation a coroutine loads the exam settings, the college header, the student's
 * subjects and any stored marks into per-subject inputs, then keeps a copy of that map as the
 * baseline. The screen edits inputs through update. save compares them with the baseline and
 * checks every changed entry before any write, then stores or clears marks, records an audit entry
 * and posts a message. save refuses to run before the baseline exists and while an earlier save is
 * still writing.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.AuditRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.ui.screens.reports.markInputError
import com.sollelor.juniorcollege.util.BioParts
import com.sollelor.juniorcollege.util.SyncSoon
import com.sollelor.juniorcollege.util.YearLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StudentExamMarksViewModel(
    studentRepository: StudentRepository,
    private val examModuleRepository: ExamModuleRepository,
    masterRepository: MasterRepository,
    private val auditRepository: AuditRepository,
    private val actorName: String,
    val studentId: Long,
    val examId: Long
) : ViewModel() {

    val student = studentRepository.observeById(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * A missing student, class or stream leaves that side empty, so a student with no stream known
     * shows as "XI - ".
     */
    val classStream = combine(
        studentRepository.observeById(studentId),
        masterRepository.classes(),
        masterRepository.allStreams()
    ) { s, classes, streams ->
        val c = classes.find { it.id == s?.classId }?.name ?: ""
        val str = streams.find { it.id == s?.streamId }?.name ?: ""
        "$c - $str"
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val subjects = examModuleRepository.observeSubjectsForStudent(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val examName = MutableStateFlow("")
    /**
     * Keyed by subject id. save compares this map with the baseline snapshot to find what changed.
     */
    val inputs = MutableStateFlow<Map<Long, MarkInput>>(emptyMap())
    val savedMessage = MutableStateFlow<String?>(null)
    val locked = MutableStateFlow(false)
    /** "College name", "address" for the report header. */
    val college = MutableStateFlow("EXAMPLE ACADEMY" to "Sample Town, Sample State")
    /** Pass threshold for this exam (default 33). */
    val passPercent = MutableStateFlow(33.0)
    /** Grace marks for this exam. */
    val graceMarks = MutableStateFlow(0.0)
    /** Breakup suffix per BioParts subject id. */
    val bioBreakup = MutableStateFlow<Map<Long, String>>(emptyMap())

    /** Snapshot loaded from the database for change detection at save time. */
    private var loaded: Map<Long, MarkInput>? = null
    /**
     * Set just before the write coroutine starts and cleared in its finally block, so a second tap
     * while writes run returns without doing anything.
     */
    private var saving = false

    init {
        viewModelScope.launch {
            val exam = examModuleRepository.getExam(examId)
            val name = exam?.name ?: "Exam"
            examName.value = name
            // The exam's own flag or YearLock's verdict on its date can lock it. A missing exam is
            // unlocked by its flag but still goes through YearLock with a null date.
            locked.value = (exam?.locked ?: false) ||
                YearLock.locked(exam?.examDate)
            // Used only for subjects with no stored mark. A stored mark keeps its own maximum.
            val defaultMax = exam?.maxMarks ?: 100.0
            passPercent.value = exam?.passPercent ?: 33.0
            graceMarks.value = exam?.graceMarks ?: 0.0
            // College header comes from the stored college details, keeping the
            // current value for any field that is missing there.
            val college = masterRepository.collegeDetails().first()
            if (college != null) {
                this@StudentExamMarksViewModel.college.value =
                    (college.name ?: this@StudentExamMarksViewModel.college.value.first) to
                        (college.address ?: this@StudentExamMarksViewModel.college.value.second)
            }
            val subs = examModuleRepository.observeSubjectsForStudent(studentId).first()
            val existing = examModuleRepository.observeMarks(studentId, examId).first()
                .associateBy { it.subjectId }
            // Bio-style breakup for BioParts subjects, keyed by subject id.
            bioBreakup.value = subs.filter { BioParts.appliesTo(it.name) }
                .associate { s ->
                    s.id to BioParts.suffix(
                        examModuleRepository.bioPartsFor(studentId, examId, s.id)
                    )
                }
            inputs.value = subs.associate { s ->
                val m = existing[s.id]
                s.id to MarkInput(
                    marks = if (m != null && !m.isAbsent) m.marks.trimNum() else "",
                    max = (m?.maxMarks ?: defaultMax).trimNum(),
                    absent = m?.isAbsent ?: false
                )
            }
            // Set last, after inputs is filled. Until then save reports that loading is still
            // going on.
            loaded = inputs.value
        }
    }

    /**
     * Applies the edit to the current input, or to a fresh MarkInput if the subject has none yet.
     * It then assigns a new map so that collectors see the change.
     */
    fun update(subjectId: Long, transform: MarkInput.() -> MarkInput) {
        val cur = inputs.value[subjectId] ?: MarkInput()
        inputs.value = inputs.value + (subjectId to cur.transform())
    }

    /**
     * Stores [input] for the subject. With [take] false a typed marks text is not taken (the
     * subject keeps the marks it holds) unless the input empties it, as the Absent chip does.
     */
    fun putInput(subjectId: Long, input: MarkInput, take: Boolean) = update(subjectId) {
        if (take || input.marks.isEmpty()) input else input.copy(marks = marks)
    }

    /** Sets the subject's marks text. */
    fun updateMarks(subjectId: Long, marks: String) = update(subjectId) { copy(marks = marks) }

    /** Sets the subject's "out of" text. */
    fun updateMax(subjectId: Long, max: String) = update(subjectId) { copy(max = max) }

    /** Marks the subject absent or not. */
    fun setAbsent(subjectId: Long, absent: Boolean) = update(subjectId) { copy(absent = absent) }

    fun save() {
        if (locked.value) {
            savedMessage.value = "This exam is locked"
            return
        }
        val base = loaded ?: run {
            savedMessage.value = "Still loading — please wait"
            return
        }
        if (saving) return
        val snapshot = inputs.value
        // Only inputs the operator actually changed.
        val changed = snapshot.filter { (sid, inp) ->
            val orig = base[sid] ?: MarkInput()
            // Only the marks text is trimmed, so " 45" against "45" counts as unchanged. An edit
            // to max or to the absent flag always counts as a change.
            inp.copy(marks = inp.marks.trim()) != orig.copy(marks = orig.marks.trim())
        }
        // One bad cell must refuse the whole save loudly, not silently drop out.
        changed.forEach { (sid, inp) ->
            val err = markInputError(inp.marks, inp.max, inp.absent) ?: return@forEach
            val name = subjects.value.find { it.id == sid }?.name ?: "a subject"
            savedMessage.value = "Marks for $name $err. Nothing saved."
            return
        }
        saving = true
        viewModelScope.launch {
            var saved = 0
            try {
                changed.forEach { (sid, inp) ->
                    val orig = base[sid] ?: MarkInput()
                    val clearing = inp.marks.isBlank() && !inp.absent
                    // Blank field that was already blank before clears nothing.
                    if (clearing && !orig.absent && orig.marks.isBlank()) return@forEach
                    if (clearing) {
                        // The operator emptied a mark: remove it rather than
                        // storing 0.
                        examModuleRepository.clearMark(studentId, examId, sid)
                        saved++
                        return@forEach
                    }
                    // An absent mark stores 0.
                    val marks = if (inp.absent) 0.0 else inp.marks.trim().toDoubleOrNull() ?: 0.0
                    examModuleRepository.saveMark(
                        studentId, examId, sid,
                        marks, inp.max.trim().toDoubleOrNull() ?: 100.0,
                        inp.absent
                    )
                    saved++
                }
                // Rebase only on success. If a DB call throws, `loaded` still
                // describes what is actually persisted, so the next save can
                // detect and retry the unpersisted edits.
                loaded = snapshot
                // A sync is requested only when at least one mark was written or cleared.
                if (saved > 0) SyncSoon.request()
            } finally {
                saving = false
            }
            // This is reached when every changed entry was skipped as already blank. In that case
            // no audit entry is recorded. If a repository call throws, the finally block has
            // already cleared saving, and the exception leaves the coroutine before any message or
            // audit entry.
            if (saved == 0) {
                savedMessage.value = "Nothing changed"
                return@launch
            }
            // The free-text metadata carries exam, student and count.
            auditRepository.record(
                null,
                actorName,
                "MARKS_ENTRY",
                "${examName.value} · ${student.value?.studentName ?: "-"} · $saved subjects"
            )
            savedMessage.value = "Marks saved ($saved subject(s))"
        }
    }

    /**
     * Resetting to null means that posting the same text again is a new value, which collectors of
     * the StateFlow will see.
     */
    fun clearMessage() { savedMessage.value = null }
}
