/*
 * Builds a live list of students flagged for low attendance or a failing latest-exam score by
 * joining five repository flows, and writes that list out as CSV or as a fixed-width text PDF. The
 * combined result is held as a StateFlow that stays active for five seconds after its last
 * collector leaves. Both exports read its current value, so they write the last computed rows,
 * which is an empty list before the first emission.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.opencsv.CSVWriter
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.byRollNo
import java.io.OutputStreamWriter
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class AtRiskStudentsViewModel(
    studentRepository: StudentRepository,
    masterRepository: MasterRepository,
    attendanceRepository: AttendanceRepository,
    examModuleRepository: ExamModuleRepository
) : ViewModel() {

    val rows: StateFlow<List<AtRiskRow>> = combine(
        studentRepository.observeAllActive(),
        masterRepository.classes(),
        masterRepository.allStreams(),
        SessionAttendance.observe(attendanceRepository),
        examModuleRepository.observeLatestExamTotals()
    ) { students, classes, streams, attendance, examTotals ->
        val classNames = classes.associate { it.id to it.name }
        val streamNames = streams.associate { it.id to it.name }
        // associateBy keeps only the last entry when a studentId repeats.
        val attByStudent = attendance.associateBy { it.studentId }
        val examByStudent = examTotals.associateBy { it.studentId }

        // A student is at risk below 75% attendance or below 33% in the latest exam.
        students.mapNotNull { s ->
            val reasons = mutableListOf<String>()
            val agg = attByStudent[s.id]
            // A zero total skips the division, and a student with no attendance record is never
            // flagged for attendance; 14 present of 20 gives 70, which is flagged as "Attendance
            // 70%".
            if (agg != null && agg.total > 0) {
                val pct = agg.present * 100.0 / agg.total
                if (pct < 75.0) reasons += "Attendance ${"%.0f".format(pct)}%"
            }
            val exam = examByStudent[s.id]
            // 33 of 100 gives exactly 33, which is not below the cutoff, so it is not flagged.
            if (exam != null && exam.maxMarks > 0.0) {
                val pct = exam.obtained * 100.0 / exam.maxMarks
                if (pct < 33.0) reasons += "Failing latest exam (${"%.0f".format(pct)}%)"
            }
            // Students with no reasons are dropped from the list.
            if (reasons.isEmpty()) return@mapNotNull null
            // A missing id or an unknown id is left out, so the label can be one name or an empty
            // string.
            val classStream = listOfNotNull(
                s.classId?.let { classNames[it] },
                s.streamId?.let { streamNames[it] }
            ).joinToString(" ")
            AtRiskRow(s.id, s.rollNo, s.studentName, classStream, reasons)
        }.sortedWith(byRollNo { it.rollNo })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun exportCsv(context: Context, uri: Uri) {
        val list = rows.value
        // If the resolver returns no stream, nothing is written and no error is raised.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            CSVWriter(OutputStreamWriter(out)).use { w ->
                w.writeNext(arrayOf("RollNo", "Name", "ClassStream", "Reasons"))
                // All reasons share one CSV cell.
                list.forEach { r -> w.writeNext(arrayOf(r.rollNo, r.name, r.classStream, r.reasons.joinToString("; "))) }
            }
        }
    }

    fun exportPdf(context: Context) {
        val list = rows.value
        // The column widths add up to 96 characters per row.
        val widths = intArrayOf(8, 24, 14, 50)
        // Each cell is cut to one less than its column width and padded to the full width.
        fun row(cells: List<String>) = cells.mapIndexed { i, v -> v.take(widths[i] - 1).padEnd(widths[i]) }.joinToString("")
        val header = row(listOf("Roll", "Name", "Class/Stream", "Reason"))
        // The rule matches the header with its trailing padding trimmed.
        val rule = "-".repeat(header.trimEnd().length)
        val body = list.joinToString("\n") { r -> row(listOf(r.rollNo, r.name, r.classStream, r.reasons.joinToString("; "))) }
        PdfExporter.exportAndShare(context, "at_risk_students", "AT-RISK STUDENTS\nTotal: ${list.size}\n\n$header\n$rule\n$body", true)
    }
}
