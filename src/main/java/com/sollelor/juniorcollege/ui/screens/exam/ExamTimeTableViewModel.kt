/*
 * Drives the exam time-table screen, where the user picks an exam, class and stream and then
 * enters one date per subject row. Each selection change calls reload, which picks the subjects
 * for the chosen stream and folds the MIL subjects into a single row. It then loads any saved
 * dates into the shared dates map. Row edits change only that in-memory map until save writes
 * every entry back through the repository. generatePdf reads the same rows, dates and subjects
 * state to build and share a dated PDF. Exam and stream must both be set for any of this to run,
 * while class may stay null.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.SubjectStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ExamTimeTableViewModel(
    private val examModuleRepository: ExamModuleRepository,
    private val masterRepository: MasterRepository
) : ViewModel() {

    /**
     * Each list starts empty and keeps its upstream collected for five seconds after the last
     * subscriber leaves.
     */
    val exams = examModuleRepository.observeExams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val classes = masterRepository.classes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val streams = masterRepository.allStreams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** All subjects — filtered per selected stream via [SubjectStream]. */
    private val allSubjects = examModuleRepository.observeSubjects()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A null class is passed through to the repository calls as null rather than blocking reload,
     * save or PDF output.
     */
    val examId = MutableStateFlow<Long?>(null)
    val classId = MutableStateFlow<Long?>(null)
    val streamId = MutableStateFlow<Long?>(null)

    /** Subjects that apply to the selected stream. */
    val subjects = MutableStateFlow<List<SubjectEntity>>(emptyList())
    /** Display rows (MIL bundled into one), in order. */
    val rows = MutableStateFlow<List<TtRow>>(emptyList())
    /** subjectId -> date, for every effective subject (MIL members share a date). */
    val dates = MutableStateFlow<Map<Long, String>>(emptyMap())
    val message = MutableStateFlow<String?>(null)
    fun clearMessage() { message.value = null }

    fun setExam(id: Long?) { examId.value = id; reload() }
    fun setClass(id: Long?) { classId.value = id; reload() }
    fun setStream(id: Long?) { streamId.value = id; reload() }

    /** Edits every subject on a row at once (one date per row). */
    fun setRowDate(subjectIds: List<Long>, date: String) {
        // Map addition overwrites the keys that are already present, so every subject on the row
        // ends up with the same date.
        dates.value = dates.value + subjectIds.associateWith { date }
    }

    /** The running reload; the next reload cancels it, so an older selection cannot finish last. */
    private var reloadJob: Job? = null

    fun reload() {
        val e = examId.value
        val s = streamId.value
        reloadJob?.cancel()
        // Without both an exam and a stream there is no schedule to show, so all derived state is
        // cleared.
        if (e == null || s == null) {
            subjects.value = emptyList(); rows.value = emptyList(); dates.value = emptyMap()
            return
        }
        reloadJob = viewModelScope.launch {
            // If streams still holds its initial empty list, the lookup gives a null name.
            val streamKey = SubjectStream.keyFor(streams.value.firstOrNull { it.id == s }?.name)
            // A null key yields no subjects. The subjects are read from the table itself, since
            // first() on the unwatched allSubjects would give its initial empty list.
            val eff = if (streamKey == null) emptyList()
            else examModuleRepository.observeSubjects().first().filter { SubjectStream.applies(it.stream, streamKey) }
            subjects.value = eff

            val existing = examModuleRepository.scheduleDates(e, classId.value, s)
            // Every effective subject gets an entry, using an empty string when no date is saved,
            // so save later writes blanks too.
            dates.value = eff.associate { it.id to (existing[it.id] ?: "") }

            // For example, MIL subjects with sortOrder 5 and 2 form one row with ids in order 2
            // then 5, while each other subject gets a row of its own.
            val mil = eff.filter { it.category == "MIL" }.sortedBy { it.sortOrder }
            val rest = eff.filter { it.category != "MIL" }.sortedBy { it.sortOrder }
            rows.value = buildList {
                // The bundled MIL row always comes first, ahead of the other subjects whatever
                // their sortOrder.
                if (mil.isNotEmpty()) add(TtRow("MIL (Odia / Hindi / Alternative English)", mil.map { it.id }))
                rest.forEach { add(TtRow(it.name, listOf(it.id))) }
            }
        }
    }

    fun save() {
        val e = examId.value ?: return
        val s = streamId.value ?: return
        viewModelScope.launch {
            // Entries are saved one by one, blanks included, and the confirmation is set only
            // after the last save returns.
            dates.value.forEach { (subjectId, date) ->
                examModuleRepository.saveScheduleEntry(e, classId.value, s, subjectId, date)
            }
            message.value = "Time table saved"
        }
    }

    /**
     * Rows with no date are left out; the rest are sorted by date, then by
     * subject order.
     */
    fun generatePdf(context: Context) {
        val e = examId.value ?: return
        val s = streamId.value ?: return
        viewModelScope.launch {
            val pdfRows = rows.value.mapNotNull { row ->
                val date = row.subjectIds.firstNotNullOfOrNull { dates.value[it]?.trim()?.ifBlank { null } }
                if (date.isNullOrBlank()) null
                else Triple(date, subjects.value.filter { it.id in row.subjectIds }.minOfOrNull { it.sortOrder } ?: 0, row.label)
            }.sortedWith(compareBy({ it.first }, { it.second })).map {
                DocPdf.TimeTableRow(it.first, weekdayOf(it.first), it.third)
            }
            if (pdfRows.isEmpty()) {
                message.value = "Enter at least one date first"
                return@launch
            }
            val exam = examModuleRepository.getExam(e)
            val college = masterRepository.collegeDetails().first()
            val streamName = streams.value.firstOrNull { it.id == s }?.name.orEmpty()
            // With no class selected this is empty, and the filter below drops it from the
            // sub-line.
            val className = classId.value?.let { id -> classes.value.firstOrNull { it.id == id }?.name }.orEmpty()
            val uri = DocPdf.timeTable(
                context,
                DocPdf.TimeTableData(
                    collegeName = college?.name ?: "SAMPLE JUNIOR COLLEGE",
                    collegeLine = college?.address ?: "Sample Town, Sample State",
                    title = "Examination Time Table",
                    examName = exam?.name.orEmpty(),
                    subLine = listOf(streamName, className).filter { it.isNotBlank() }.joinToString("  —  "),
                    rows = pdfRows
                )
            )
            // A null uri means the PDF could not be built, so the user is told instead of being
            // shown a share sheet.
            if (uri != null) PdfExporter.sharePdf(context, uri) else message.value = "Could not build the PDF"
        }
    }
}
