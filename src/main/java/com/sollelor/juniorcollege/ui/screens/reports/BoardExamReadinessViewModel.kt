/*
 * Builds a live list of readiness rows for second-year students and exports it as CSV or as
 * fixed-width text for a PDF. Five repository flows are combined, so a change in students,
 * classes, streams, attendance or documents recomputes the whole list. stateIn keeps the result as
 * a StateFlow that stays active for five seconds after the last collector leaves. Both exports
 * read rows.value when they are called, so they get the last computed list, which is empty before
 * the first emission.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.opencsv.CSVWriter
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentDocumentsRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.byRollNo

import java.io.OutputStreamWriter

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class BoardExamReadinessViewModel(
    studentRepository: StudentRepository,
    masterRepository: MasterRepository,
    attendanceRepository: AttendanceRepository,
    studentDocumentsRepository: StudentDocumentsRepository
) : ViewModel() {

    val rows: StateFlow<List<ReadinessRow>> = combine(
        studentRepository.observeAllActive(),
        masterRepository.classes(),
        masterRepository.allStreams(),
        SessionAttendance.observe(attendanceRepository),
        studentDocumentsRepository.observeAll()
    ) { students, classes, streams, attendance, docs ->
        // Second-year classes are recognised by their name
        val secondYearClassIds = classes
            .filter { it.name.contains("second", ignoreCase = true) }
            .map { it.id }.toSet()
        // Lookup maps keyed by id; if attendance or document records repeat a studentId,
        // associateBy keeps the last one.
        val classById = classes.associate { it.id to it.name }
        val streamById = streams.associate { it.id to it.name }
        val attById = attendance.associateBy { it.studentId }
        val docById = docs.associateBy { it.studentId }

        students
            .filter { it.classId in secondYearClassIds }
            .sortedWith(byRollNo { it.rollNo })
            .map { s ->
                val issues = mutableListOf<String>()
                // Each check adds one message, so a row whose issues list is empty counts as
                // ready.
                if (!s.formFillupDone) issues += "Form fill-up pending"
                if (s.barcodeNumber.isBlank()) issues += "Barcode Number missing"
                if (s.registrationNumber.isBlank()) issues += "Registration No. missing"
                if (s.boardRollNumber.isBlank()) issues += "AHSE Roll No. missing"
                val d = docById[s.id]
                if (!docsComplete(d)) issues += "Documents incomplete"
                val att = attById[s.id]
                // A student with no attendance record, or a total of zero, gets no attendance
                // issue, which also avoids dividing by zero.
                if (att != null && att.total > 0) {
                    // For example, 45 present out of 60 gives 75.0 and is not flagged, while 44
                    // out of 60 gives 73.3 and adds "Attendance 73%".
                    val pct = att.present * 100.0 / att.total
                    if (pct < 75) issues += "Attendance ${"%.0f".format(pct)}%"
                }
                // A missing class or stream name is dropped by listOfNotNull, so classStream may
                // hold one name or be empty.
                val cls = s.classId?.let { classById[it] }
                val st = s.streamId?.let { streamById[it] }
                ReadinessRow(
                    s.id,
                    s.rollNo,
                    s.studentName,
                    listOfNotNull(cls, st).joinToString(" "),
                    issues
                )
            }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun exportCsv(context: Context, uri: Uri, showOnlyIssues: Boolean) {
        // When showOnlyIssues is false every row is kept; when it is true only rows with at least
        // one issue are kept.
        val list = rows.value.filter { !showOnlyIssues || it.issues.isNotEmpty() }
        // If openOutputStream returns null, nothing is written; use closes both the writer and the
        // stream.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            CSVWriter(OutputStreamWriter(out)).use { w ->
                w.writeNext(arrayOf("RollNo", "Name", "ClassStream", "Issues"))
                list.forEach { r ->
                    w.writeNext(arrayOf(r.rollNo, r.name, r.classStream, r.issues.joinToString("; ").ifBlank { "Ready" }))
                }
            }
        }
    }

    fun exportPdf(context: Context, showOnlyIssues: Boolean) {
        val list = rows.value.filter { !showOnlyIssues || it.issues.isNotEmpty() }
        // Each line is 98 characters wide; a 30-character name is cut to 23 characters and then
        // padded to 24.
        val widths = intArrayOf(8, 24, 14, 60)
        // Fixed-width columns: each cell is truncated to leave one space, then padded
        fun row(cells: List<String>) = cells.mapIndexed { i, t ->
            t.take(widths[i] - 1).padEnd(widths[i])
        }.joinToString("")
        val header = row(listOf("Roll", "Name", "Class/Stream", "Issues"))
        // The rule matches the header's visible length, ignoring the padding after "Issues".
        val rule = "-".repeat(header.trimEnd().length)
        val body = list.joinToString("\n") { r ->
            row(listOf(r.rollNo, r.name, r.classStream, r.issues.joinToString(", ").ifBlank { "Ready" }))
        }
        val text = "BOARD EXAM READINESS — +2 SECOND YEAR\nTotal: ${list.size}\n\n$header\n$rule\n$body"
        PdfExporter.exportAndShare(context, "board_exam_readiness", text, true)
    }
}
