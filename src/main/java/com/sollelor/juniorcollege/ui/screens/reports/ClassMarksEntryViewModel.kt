/*
 * Drives a class-wide marks grid. Four selection flows (exam, class, stream, subject) feed load,
 * which builds one row and one editable input for each active student taking the subject,
 * prefilled from saved marks. The UI edits inputs through updateRow, while loaded holds the
 * snapshot last read or written, so save can tell which rows changed. save checks every changed
 * row before writing anything, then writes in a coroutine, requests a sync and records one audit
 * entry. Each setter ends in load, which first cancels any load still running.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sollelor.juniorcollege.data.repository.AuditRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.BioParts
import com.sollelor.juniorcollege.util.byRollNo
import com.sollelor.juniorcollege.util.SyncSoon
import com.sollelor.juniorcollege.util.YearLock

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Exam-sheet style marks entry: pick an exam, class, stream, subject and
 * get ONE grid of every student taking it to fill in together (instead of
 * choosing a student one by one).
 *
 * For a Biology paper the grid shows Botany and Zoology side by side;
 * saving writes the changed parts and recomputes the Biology total.
 */
class ClassMarksEntryViewModel(
    private val studentRepository: StudentRepository,
    private val examModuleRepository: ExamModuleRepository,
    masterRepository: MasterRepository,
    private val auditRepository: AuditRepository,
    /** Name stamped in the audit trail */
    private val actorName: String,
) : ViewModel() {

    /**
     * Lookup lists shared while the screen subscribes, and kept for five seconds after the last
     * subscriber leaves. load and save read their current values to name the selection, so an
     * empty list gives the fallback names.
     */
    val exams = examModuleRepository.observeExams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val classes = masterRepository.classes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val streams = masterRepository.allStreams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val allSubjects = examModuleRepository.observeSubjects()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Current selections; null means not chosen. load shows an empty grid until all four are set.
     * Change them through the setters so the grid reloads.
     */
    val examId = MutableStateFlow<Long?>(null)
    val classId = MutableStateFlow<Long?>(null)
    val streamId = MutableStateFlow<Long?>(null)
    val subjectId = MutableStateFlow<Long?>(null)

    /** Students taking the subject (id, roll, name, note), one per row */
    private val _rows = MutableStateFlow<List<GridRow>>(emptyList())
    val rows: StateFlow<List<GridRow>> = _rows

    /** Per-student input, starting from the saved values */
    val inputs = MutableStateFlow<Map<Long, GridInput>>(emptyMap())

    /**
     * One-shot status text for the UI; clearMessage resets it to null once it has been shown.
     */
    val message = MutableStateFlow<String?>(null)
    fun clearMessage() { message.value = null }

    /**
     * Paper max as text, taken from the selected exam. load falls back to 100 when this text does
     * not parse.
     */
    val defaultMax = MutableStateFlow("100")
    /**
     * Set by load from the subject name. save uses it to choose between part writes and
     * single-mark writes.
     */
    val bioMode = MutableStateFlow(false)
    /**
     * True when the exam is flagged locked or its year is locked; save refuses to write while it
     * holds.
     */
    val locked = MutableStateFlow(false)
    val yearLocked = MutableStateFlow(false)
    /** Name of the exam's own class when a different class is selected */
    val otherClass = MutableStateFlow<String?>(null)

    /** Last-known saved state, to tell dirty rows */
    private var loaded: Map<Long, GridInput> = emptyMap()
    /**
     * The running load coroutine. The next load cancels it, so a slow earlier selection cannot
     * overwrite a newer grid.
     */
    private var loadJob: Job? = null

    /** Update one student's input */
    fun updateRow(studentId: Long, transform: GridInput.() -> GridInput) {
        // A student with no input yet starts from an empty GridInput. The map is replaced rather
        // than mutated, so the StateFlow emits the new value.
        val cur = inputs.value[studentId] ?: GridInput()
        inputs.value = inputs.value + (studentId to cur.transform())
    }

    /** Replaces one student's input with [input] (the screen hands over each edited row whole). */
    fun setInput(studentId: Long, input: GridInput) = updateRow(studentId) { input }

    fun pickExam(id: Long?) {
        examId.value = id
        viewModelScope.launch {
            val exam = id?.let { examModuleRepository.getExam(it) }
            // With no exam, examDate is null; the exam's own flag and the year lock are combined
            // into locked.
            yearLocked.value = YearLock.locked(exam?.examDate)
            locked.value = exam?.locked == true || yearLocked.value
            exam?.let {
                defaultMax.value = numStr(it.maxMarks)
                // Tests and period tests are per-class papers (Exam.classId)
                // - preselect the class when the exam has one; school-wide
                // exams (classId null) leave the class untouched.
                if (it.targetClassId != null) classId.value = it.targetClassId
                // Preselect the paper's stream and reset the subject if the
                // stream actually changed.
                if (it.targetStreamId != null) {
                    val prev = streamId.value
                    // Example: stream 3 is selected and the exam has stream 5, so the subject is
                    // cleared and the stream becomes 5. If the stream stays 5, the subject is
                    // kept.
                    if (prev == null || it.targetStreamId != prev) subjectId.value = null
                    streamId.value = it.targetStreamId
                }
            }
            // load runs after the exam lookup, inside the coroutine, so it sees the preselected
            // class and stream.
            load()
        }
    }

    fun pickClass(id: Long?) { classId.value = id; load() }

    fun pickStream(id: Long?) {
        // Changing the stream clears the subject, so the grid stays empty until a subject is
        // picked again.
        streamId.value = id; subjectId.value = null; load()
    }
    fun pickSubject(id: Long?) { subjectId.value = id; load() }

    /**
     * Reads all four selections synchronously, then fills rows, inputs and loaded in a cancellable
     * coroutine.
     */
    private fun load() {
        val e = examId.value
        val c = classId.value
        val s = streamId.value
        val sub = subjectId.value
        loadJob?.cancel()
        val selectedExam = exams.value.find { it.id == e }
        // Example: the exam belongs to class 7 and class 9 is selected, so this gives class 7's
        // name, or "another class" if 7 is not in the list. A school-wide exam or a matching class
        // gives null.
        otherClass.value = selectedExam?.targetClassId
            ?.takeIf { cid -> c != null && cid != c }
            ?.let { cid -> classes.value.find { it.id == cid }?.name ?: "another class" }
        // An incomplete selection clears the rows, the inputs, the loaded snapshot and bioMode
        // without touching the repositories.
        if (e == null || c == null || s == null || sub == null) {
            _rows.value = emptyList()
            inputs.value = emptyMap()
            loaded = emptyMap()
            bioMode.value = false
            return
        }
        loadJob = viewModelScope.launch {
            // Only students taking this subject are listed.
            val takers = examModuleRepository.studentIdsForSubject(sub).toSet()
            // Takes only the first emission of active students in the chosen class and stream,
            // keeps the subject's takers and orders them by roll number.
            val list = studentRepository.filter(c, null, null, s, "ACTIVE").first()
                .filter { it.id in takers }
                .sortedWith(byRollNo { it.rollNo })
            // Keyed by student id; a student with no entry has no saved mark for this exam and
            // subject.
            val existing = examModuleRepository.marksForExamSubject(e, sub).associateBy { it.studentId }
            // A Biology paper shows Botany + Zoology columns; other
            // subjects keep the single column.
            val isBio = BioParts.appliesTo(examModuleRepository.getSubjects().find { it.id == sub }?.name)
            val parts = if (isBio) examModuleRepository.bioPartsForExam(e, sub) else emptyMap()
            // Class-wide part max, taken from the first student with that
            // part saved.
            val classBotMax = parts.values.firstNotNullOfOrNull { it["Botany"]?.maxMarks }
            val classZooMax = parts.values.firstNotNullOfOrNull { it["Zoology"]?.maxMarks }
            bioMode.value = isBio
            _rows.value = list.map { st ->
                val m = existing[st.id]
                // A blank roll shows as "-". The note is filled only for Biology rows that have a
                // saved total but no part rows.
                GridRow(st.id, st.rollNo.ifBlank { "-" }, st.studentName, when {
                    !isBio -> ""   // non-bio rows carry no note
                    parts[st.id].isNullOrEmpty() && m != null ->
                        // Saved Biology total but no part rows yet - show it
                        // in the note.
                        "Saved Biology ${if (m.isAbsent) "AB" else numStr(m.marks)}/${numStr(m.maxMarks)} (no Botany / Zoology yet)"
                    else -> ""
                })
            }
            // A default max that does not parse, such as "abc", becomes 100.
            val defMax = defaultMax.value.toDoubleOrNull() ?: 100.0
            inputs.value = list.associate { st ->
                val m = existing[st.id]
                val p = parts[st.id].orEmpty()
                val bot = p["Botany"]
                val zoo = p["Zoology"]
                // A part's max prefills from the stored part, else the class
                // part max, else half the paper max.
                val fallbackHalf = (m?.maxMarks ?: defMax) / 2.0
                st.id to GridInput(
                    marks = if (m == null || m.isAbsent) "" else numStr(m.marks),
                    max = numStr(m?.maxMarks ?: defMax),
                    absent = m?.isAbsent ?: false,
                    bot = if (bot == null || bot.isAbsent) "" else numStr(bot.marks),
                    botMax = numStr(bot?.maxMarks ?: classBotMax ?: fallbackHalf),
                    botAbsent = bot?.isAbsent ?: false,
                    zoo = if (zoo == null || zoo.isAbsent) "" else numStr(zoo.marks),
                    zooMax = numStr(zoo?.maxMarks ?: classZooMax ?: fallbackHalf),
                    zooAbsent = zoo?.isAbsent ?: false,
                )
            }
            // The freshly loaded inputs become the baseline, so nothing counts as changed until
            // the user edits.
            loaded = inputs.value
        }
    }

    /** Save only the rows that changed; rows blank before and after are skipped */
    fun save() {
        // Without an exam and a subject, save does nothing and shows no message.
        val e = examId.value ?: return
        val sub = subjectId.value ?: return
        if (locked.value) {
            message.value = "This exam is locked"
            return
        }
        val bio = bioMode.value
        // Validate every CHANGED row first: one typo means nothing is
        // written, rather than the valid rows saving before a bad one alerts.
        val rows = _rows.value
        // Validation pass only. A return inside these lambdas leaves save itself, so no coroutine
        // starts and nothing is written.
        inputs.value.forEach { (sid, inpOuter) ->
            val old = loaded[sid] ?: GridInput()
            // Rows equal to the baseline after norm are not checked, so an old bad value that was
            // never touched cannot block a save.
            if (inpOuter.norm() == old.norm()) return@forEach
            val studentLabel = rows.find { it.studentId == sid }
                ?.let { "Roll ${it.rollNo} (${it.name})" } ?: "a student"
            // Non-Biology rows check the single mark, max and absent flag. Biology rows check
            // Botany first and then Zoology, and report the first error found.
            if (!bio) {
                markInputError(inpOuter.marks, inpOuter.max, inpOuter.absent)?.let {
                    message.value = "Marks for $studentLabel $it. Nothing saved."
                    return
                }
            } else {
                bioPartInputError(inpOuter.bot, inpOuter.botMax, inpOuter.botAbsent)?.let {
                    message.value = "Botany marks for $studentLabel $it. Nothing saved."
                    return
                }
                bioPartInputError(inpOuter.zoo, inpOuter.zooMax, inpOuter.zooAbsent)?.let {
                    message.value = "Zoology marks for $studentLabel $it. Nothing saved."
                    return
                }
            }
        }
        viewModelScope.launch {
            var count = 0
            // Works from one snapshot, so edits made during the writes are not mixed in. The
            // snapshot becomes the new baseline afterwards, unless another grid was loaded meanwhile.
            val snapshot = inputs.value
            val grid = loadJob
            snapshot.forEach { (sid, inp) ->
                val old = loaded[sid] ?: GridInput()
                if (inp.norm() == old.norm()) return@forEach   // untouched
                if (bio) {
                    // Write only the part cells that actually changed
                    // (blank + still-empty is untouched and writes nothing),
                    // then recompute Biology.
                    val botChanged = inp.bot.trim() != old.bot.trim() ||
                            inp.botAbsent != old.botAbsent || inp.botMax != old.botMax
                    val zooChanged = inp.zoo.trim() != old.zoo.trim() ||
                            inp.zooAbsent != old.zooAbsent || inp.zooMax != old.zooMax
                    if (!botChanged && !zooChanged) return@forEach
                    // A part is blank when it is not absent and its marks are empty both before
                    // and after the edit.
                    val botBlank = !inp.botAbsent && inp.bot.isBlank() && old.bot.isBlank() && !old.botAbsent
                    val zooBlank = !inp.zooAbsent && inp.zoo.isBlank() && old.zoo.isBlank() && !old.zooAbsent
                    // A row whose only change is a max edit on two blank parts writes nothing and
                    // is not counted.
                    if (botBlank && zooBlank) return@forEach
                    if (botChanged) examModuleRepository.saveBioPart(
                        studentId = sid, examId = e, subjectId = sub, partSubjectName = "Botany",
                        marks = if (inp.botAbsent) 0.0 else inp.bot.trim().toDoubleOrNull(),
                        maxMarks = inp.botMax.trim().toDoubleOrNull() ?: 0.0,
                        isAbsent = inp.botAbsent,
                    )
                    if (zooChanged) examModuleRepository.saveBioPart(
                        studentId = sid, examId = e, subjectId = sub, partSubjectName = "Zoology",
                        marks = if (inp.zooAbsent) 0.0 else inp.zoo.trim().toDoubleOrNull(),
                        maxMarks = inp.zooMax.trim().toDoubleOrNull() ?: 0.0,
                        isAbsent = inp.zooAbsent,
                    )
                    // Biology is recomputed once per changed student after the part writes, and
                    // the student counts once.
                    examModuleRepository.recomputeBiology(sid, e, sub)
                    count++
                } else if (inp.absent || inp.marks.isNotBlank() || old.absent || old.marks.isNotBlank()) {
                    // Blank, non-absent rows are skipped (left untouched); only
                    // act on rows that now - or previously (a cleared cell) -
                    // have content, so clearing a saved mark actually removes it.
                    if (inp.marks.isBlank() && !inp.absent) {
                        // Clearing a previously saved, non-absent mark removes the stored row
                        // instead of saving zero.
                        examModuleRepository.clearMark(sid, e, sub)
                    } else {
                        examModuleRepository.saveMark(
                            studentId = sid,
                            examId = e,
                            subjectId = sub,
                            marks = if (inp.absent) 0.0 else inp.marks.toDoubleOrNull() ?: 0.0,
                            maxMarks = inp.max.toDoubleOrNull() ?: 100.0,
                            isAbsent = inp.absent,
                        )
                    }
                    count++
                }
            }
            // The baseline is updated even when nothing was written, so the next save compares
            // against this snapshot; a grid loaded during the writes keeps its own baseline.
            if (loadJob === grid) loaded = snapshot
            // A zero count skips the sync request and the audit entry.
            if (count == 0) { message.value = "Nothing changed"; return@launch }
            SyncSoon.request()
            // One class-grid save = one audit entry, not one per student.
            val examName = exams.value.find { it.id == e }?.name ?: "exam"
            // Names come from the current selections and the cached lookup lists, with "-" for any
            // that cannot be found.
            val className = classes.value.find { it.id == classId.value }?.name ?: "-"
            val streamName = streams.value.find { it.id == streamId.value }?.name ?: "-"
            val subjectName = allSubjects.value.find { it.id == sub }?.name ?: "-"
            auditRepository.record(
                null, actorName, "MARKS_ENTRY",
                "$examName · $className $streamName · $subjectName · $count students",
            )
            // count is the number of students written, not the number of cells.
            message.value = "Saved $count student(s)"
        }
    }

}
