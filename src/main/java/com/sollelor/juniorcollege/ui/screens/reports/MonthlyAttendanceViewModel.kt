/*
 * Builds a monthly attendance report for a selected year and month, and exports it as a day-by-day
 * text register or as CSV. The selected month lives in _year and _month. prevMonth and nextMonth
 * step it and call load, which combines attendance aggregates with active students and class and
 * stream names, then publishes a MonthlyReport into report while loading is on. exportRegister
 * reads raw records for the same month range and hands fixed-width text to PdfExporter. buildCsv
 * renders whatever report was last published and returns an empty string if there is none.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.byRollNo
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MonthlyAttendanceViewModel(
    private val studentRepository: StudentRepository,
    private val attendanceRepository: AttendanceRepository,
    private val masterRepository: MasterRepository
) : ViewModel() {

    /**
     * Used only to seed the starting year and month from the current date.
     */
    private val cal = Calendar.getInstance()
    private val _year = MutableStateFlow(cal.get(Calendar.YEAR))
    /**
     * Calendar.MONTH is zero-based, so adding one stores 1..12, and later code subtracts one again
     * for Calendar and monthNames.
     */
    private val _month = MutableStateFlow(cal.get(Calendar.MONTH) + 1)

    private val _report = MutableStateFlow<MonthlyReport?>(null)
    val classes = masterRepository.classes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val report: StateFlow<MonthlyReport?> = _report
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    /** The running load; the next load cancels it, so an older month cannot be published last. */
    private var loadJob: Job? = null

    init {
        load()
    }

    fun prevMonth() {
        // Stepping back from January wraps to December of the previous year, so 1/2024 becomes
        // 12/2023.
        if (_month.value == 1) { _month.value = 12; _year.value -= 1 } else _month.value -= 1
        load()
    }

    fun nextMonth() {
        // Stepping forward from December wraps to January of the next year.
        if (_month.value == 12) { _month.value = 1; _year.value += 1 } else _month.value += 1
        load()
    }

    private fun load() {
        // Year and month are read before launching, so the coroutine reports on the month selected
        // when load was called.
        val y = _year.value
        val m = _month.value
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            val from = "%04d-%02d-01".format(y, m)
            // clear() removes the current day and time, so getActualMaximum gives the length of
            // that month: February 2024 gives 29 and a range of "2024-02-01" to "2024-02-29".
            val c = Calendar.getInstance().apply {
                clear()
                set(Calendar.YEAR, y)
                set(Calendar.MONTH, m - 1)
            }
            val daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH)
            val to = "%04d-%02d-%02d".format(y, m, daysInMonth)

            // Keyed by student id. A student with no records in the range has no entry and shows 0
            // present of 0.
            val aggs = attendanceRepository.aggregateByStudentForRange(from, to)
                .associateBy { it.studentId }
            val students = studentRepository.observeAllActive().first()
            val classes = masterRepository.classes().first().associate { it.id to it.name }
            val streams = masterRepository.allStreams().first().associate { it.id to it.name }

            // One row per active student. A blank roll number, or a class or stream id that is
            // null or not found, shows as "-".
            val rows = students.map { s ->
                val agg = aggs[s.id]
                MonthlyStudentRow(
                    rollNo = s.rollNo.ifBlank { "-" },
                    name = s.studentName,
                    className = s.classId?.let { classes[it] } ?: "-",
                    streamName = s.streamId?.let { streams[it] } ?: "-",
                    present = agg?.present ?: 0,
                    total = agg?.total ?: 0
                )
            }

            // Groups rows by class and stream pair. The label joins both with a space and trims
            // it, then groups are sorted from highest to lowest percent.
            val groupSummaries = rows
                .groupBy { it.className to it.streamName }
                .map { (key, value) ->
                    MonthlyGroupSummary(
                        "${key.first} ${key.second}".trim(),
                        value.sumOf { it.present },
                        value.sumOf { it.total }
                    )
                }
                .sortedByDescending { it.percent }

            val overall = MonthlyGroupSummary(
                "All students",
                rows.sumOf { it.present },
                rows.sumOf { it.total }
            )

            // The label reads like "March 2024".
            _report.value = MonthlyReport(
                monthNames()[m - 1] + " " + y,
                rows,
                groupSummaries,
                overall
            )
            _loading.value = false
        }
    }

    /**
     * Text register: one row per student, a P/A cell per day, present and
     * marked-day totals at the end. Exported and shared through [PdfExporter].
     */
    fun exportRegister(context: Context, classId: Long?, className: String) {
        viewModelScope.launch {
            _loading.value = true
            val y = _year.value
            val m = _month.value
            val daysInMonth = Calendar.getInstance().apply {
                clear(); set(Calendar.YEAR, y); set(Calendar.MONTH, m - 1)
            }.getActualMaximum(Calendar.DAY_OF_MONTH)
            val from = "%04d-%02d-01".format(y, m)
            val to = "%04d-%02d-%02d".format(y, m, daysInMonth)

            // The day number is the text after the last '-', and dates that don't parse are
            // skipped. Any status other than PRESENT becomes 'A'. A later record for the same
            // student and day overwrites an earlier one.
            val records = attendanceRepository.observeForDateRange(from, to).first()
            val map = HashMap<Long, HashMap<Int, Char>>()
            records.forEach { r ->
                val day = r.date.substringAfterLast('-').toIntOrNull() ?: return@forEach
                map.getOrPut(r.studentId) { HashMap() }[day] =
                    if (r.status == AttendanceStatus.PRESENT) 'P' else 'A'
            }
            // A null class id keeps every active student
            val roster = studentRepository.observeAllActive().first()
                .filter { classId == null || it.classId == classId }
                .sortedWith(byRollNo<StudentEntity> { it.rollNo }.thenBy { it.studentName })

            // Column widths. Names are cut to one less than nameW, so at least one space always
            // separates them from the day cells.
            val nameW = 24
            val rollW = 8
            val sb = StringBuilder()
            sb.append("MONTHLY ATTENDANCE REGISTER   ")
                .append(monthNames()[m - 1]).append(" ").append(y)
            if (className.isNotBlank()) sb.append("   —   ").append(className)
            sb.append("\n\n")
            sb.append("Roll".padEnd(rollW)).append(" ").append("Name".padEnd(nameW))
            (1..daysInMonth).forEach { sb.append("%2d".format(it)) }
            sb.append("  P  Days\n")
            // The separator takes two characters per day plus fixed room for the other columns, so
            // 31 days gives 62 + 45 = 107 dashes.
            sb.append("-".repeat(daysInMonth * 2 + 35 + 10))
            sb.append("\n")
            roster.forEach { s ->
                val days = map[s.id] ?: emptyMap()
                var present = 0
                var marked = 0
                sb.append(s.rollNo.take(rollW).padEnd(rollW)).append(" ")
                    .append(s.studentName.take(nameW - 1).padEnd(nameW))
                (1..daysInMonth).forEach { d ->
                    val c = days[d]
                    // Marked counts days that have any record. Days with no record count toward
                    // neither total and print as a blank cell.
                    if (c != null) { marked++; if (c == 'P') present++ }
                    sb.append(" ").append(c ?: ' ')
                }
                sb.append("  ").append("%2d".format(present))
                    .append("  ").append("%2d".format(marked)).append("\n")
            }
            _loading.value = false
            // The loading flag is cleared before the text is handed over for export.
            PdfExporter.exportAndShare(context, "attendance_register", sb.toString(), true)
        }
    }

    fun monthNames(): Array<String> = arrayOf(
        "January", "February", "March", "April", "May", "June", "July", "August",
        "September", "October", "November", "December"
    )

    fun buildCsv(): String {
        val sb = StringBuilder()
        _report.value?.let { report ->
            // Quote fields containing commas or quotes, doubling inner quotes
            fun esc(v: String): String = if ("," in v || "\"" in v) "\"" + v.replace("\"", "\"\"") + "\"" else v

            sb.appendLine("Monthly Attendance - ${report.monthLabel}")
            sb.appendLine("Roll,Name,Class,Stream,Present,Total,Percent")
            report.rows.forEach {
                sb.appendLine("${esc(it.rollNo)},${esc(it.name)},${esc(it.className)},${esc(it.streamName)},${it.present},${it.total},${it.percent}")
            }
            sb.appendLine()
            // The overall row leaves the Name, Class and Stream columns empty, so its numbers line
            // up under Present, Total and Percent.
            sb.appendLine("OVERALL,,,,${report.overall.present},${report.overall.total},${report.overall.percent}")
        }
        return sb.toString()
    }
}
