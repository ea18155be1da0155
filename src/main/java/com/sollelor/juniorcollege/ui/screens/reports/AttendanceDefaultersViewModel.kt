/*
 * Builds a monthly list of attendance defaulters for a reports screen. Each call to load copies
 * the selected year, month and threshold and cancels any earlier load. It then queries per-student
 * attendance totals from the month's first to last date and joins them with active students and
 * with class and stream names. Finally it publishes a sorted report. Threshold changes and month
 * steps both go through load, and the loading flag is true for the length of each run.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.byRollNo
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** One student under the threshold: month's days present of days marked and the whole percent. */
data class AttDefaulterRow(
    val studentId: Long,
    val rollNo: String,
    val name: String,
    val phone: String,
    /** "Class Stream". */
    val group: String,
    val present: Int,
    val total: Int,
    val percent: Int,
)

/** The month's defaulters ([monthLabel] as "March 2024") under [threshold] percent. */
data class AttDefaultersReport(val monthLabel: String, val threshold: Int, val rows: List<AttDefaulterRow>)

/**
 * Month-scoped attendance defaulters.
 *
 * The span to evaluate is the whole calendar month; the user controls the month (stepping
 * backwards and forwards across years) and the threshold (%). Students with at least one
 * marked period in the month and a present% strictly below the threshold are listed, ordered by
 * class/stream then roll number.
 */
class AttendanceDefaultersViewModel(
    private val studentRepository: StudentRepository,
    private val attendanceRepository: AttendanceRepository,
    private val masterRepository: MasterRepository,
) : ViewModel() {

    /**
     * Read only at construction to seed year and month; load builds its own calendar to find month
     * lengths.
     */
    private val cal = Calendar.getInstance()

    /** Selected year and 1-based month driving the report (defaults to the current month). */
    private var year = cal.get(Calendar.YEAR)
    private var month = cal.get(Calendar.MONTH) + 1

    private val _threshold = MutableStateFlow(75)
    val threshold: StateFlow<Int> = _threshold

    private val _report = MutableStateFlow<AttDefaultersReport?>(null)
    val report: StateFlow<AttDefaultersReport?> = _report

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /** In-flight load, cancelled when a newer load starts so an older, slower query can't overwrite the latest state. */
    private var loadJob: Job? = null

    init { load() }

    private val monthNames = arrayOf("January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December")

    fun setThreshold(value: Int) {
        // Out-of-range input is clamped, so 0 becomes 1 and 150 becomes 100; an unchanged value
        // skips the reload.
        val clean = value.coerceIn(1, 100)
        if (clean == _threshold.value) return
        _threshold.value = clean
        load()
    }

    /**
     * Stepping back from January wraps to December of the previous year, so 1/2024 becomes
     * 12/2023; nextMonth mirrors this at December.
     */
    fun prevMonth() { if (month == 1) { month = 12; year -= 1 } else month -= 1; load() }
    fun nextMonth() { if (month == 12) { month = 1; year += 1 } else month += 1; load() }

    /** Steps the month back (negative [delta]) or forward one. */
    fun shiftMonth(delta: Int) = if (delta < 0) prevMonth() else nextMonth()

    private fun load() {
        // Copied before launching, so later month steps or threshold changes don't alter a running
        // query.
        val y = year
        val m = month
        val t = _threshold.value
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            val start = "%04d-%02d-01".format(y, m)
            // A cleared calendar with only year and month set lets getActualMaximum return the
            // month length, so February 2024 gives 29 and end becomes 2024-02-29.
            val cal = Calendar.getInstance().apply { clear(); set(Calendar.YEAR, y); set(Calendar.MONTH, m - 1) }
            val end = "%04d-%02d-%02d".format(y, m, cal.getActualMaximum(Calendar.DAY_OF_MONTH))

            val agg = attendanceRepository.aggregateByStudentForRange(start, end).associateBy { it.studentId }
            val all = studentRepository.observeAllActive().first()
            val classMap = masterRepository.classes().first().associate { it.id to it.name }
            val streamMap = masterRepository.allStreams().first().associate { it.id to it.name }

            // Only students with at least one marked period in the month whose present% is below the threshold.
            val rows = all.mapNotNull { s ->
                val a = agg[s.id]
                if (a == null || a.total <= 0) return@mapNotNull null
                // Integer division truncates, so 14 of 19 periods gives 73 rather than 73.68 and
                // counts as below a threshold of 74.
                val present = a.present; val total = a.total; val pct = present * 100 / total
                if (pct >= t) return@mapNotNull null
                // The group label joins class and stream names and uses "-" for any id missing
                // from the maps.
                AttDefaulterRow(s.id, s.rollNo.ifBlank { "-" }, s.studentName, s.mobileNo1,
                    "${classMap[s.classId] ?: "-"} ${streamMap[s.streamId] ?: "-"}".trim(),
                    present, total, pct)
            }.sortedWith(compareBy<AttDefaulterRow> { it.group.lowercase() }.then(byRollNo { it.rollNo }))

            // Labels the month by name, such as "March 2024", and records the threshold the rows
            // were filtered with.
            _report.value = AttDefaultersReport("${monthNames[m - 1]} $y", t, rows)
            // When a newer load cancels this one, the newer job owns the flag and clears it when
            // it finishes.
            _loading.value = false
        }
    }
}
