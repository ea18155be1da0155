/*
 * Builds a fee collection report for a date range held in two mutable flows, and renders it as
 * plain text or CSV. load() fetches the rows for the current from/to values, totals them per date
 * and publishes a CollectionReport. asText and asCsv read only that published report, so they
 * return an empty string until a load has finished.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.FeeRepository
import com.sollelor.juniorcollege.util.FlexibleDate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Date-ranged fee collection report: total amount collected in a given period, with day-wise and
 *  by-how-paid breakdowns, a full receipt listing, and text/CSV export. ISO-yyyy-MM-dd date range. */
class FeeCollectionViewModel(private val feeRepository: FeeRepository) : ViewModel() {

    /**
     * Both bounds default to the 1st of this month through today, as yyyy-MM-dd strings. Changing
     * them has no effect until load runs again.
     */
    val from = MutableStateFlow(monthStart())
    val to = MutableStateFlow(today())

    private val _report = MutableStateFlow<CollectionReport?>(null)
    val report: StateFlow<CollectionReport?> = _report
    val busy = MutableStateFlow(false)

    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** First day of the current month, as ISO. */
    fun monthStart(): String {
        val c = Calendar.getInstance()
        // Only the day field changes, so month and year stay current. On the 17th, for example,
        // this gives the 1st of the same month.
        c.set(Calendar.DAY_OF_MONTH, 1)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }

    /** The period as shown: "01 Mar 2024 to 17 Mar 2024". */
    val period: String get() = "${FlexibleDate.toDisplay(from.value)} to ${FlexibleDate.toDisplay(to.value)}"

    /** Sets the first day (ISO). */
    fun setFrom(iso: String) { from.value = iso }

    /** Sets the last day (ISO). */
    fun setTo(iso: String) { to.value = iso }

    /** Builds the report for the chosen days. */
    fun generate() = load()

    fun load() {
        viewModelScope.launch {
            busy.value = true
            val rows = feeRepository.collectionInRange(from.value, to.value)
            // Keys are the raw date strings. Sorting them as text matches date order for
            // yyyy-MM-dd. Two receipts of 100 and 50 on one date become a single pair totalling
            // 150.
            val byDay = rows.groupBy { it.date }
                .map { (d, list) -> d to list.sumOf { it.amount } }
                .sortedBy { it.first }
            _report.value = CollectionReport(from.value, to.value, rows, byDay)
            busy.value = false
        }
    }

    fun asText(): String = buildString {
        // Returning out of buildString with no report yields an empty string.
        val r = _report.value ?: return@buildString
        appendLine("MAPLEWOOD HIGH SCHOOL")
        appendLine("Fee Collection  ${r.from}  to  ${r.to}")
        appendLine()
        appendLine("TOTAL COLLECTED: ${money(r.total)}   (${r.rows.size} receipt(s))")
        appendLine()
        appendLine("By how paid:")
        for ((m, amt) in r.byMethod) appendLine("  $m : ${money(amt)}")
        appendLine()
        appendLine("Day-wise:")
        for ((d, amt) in r.byDay) appendLine("  ${FlexibleDate.toDisplay(d)} : ${money(amt)}")
        appendLine()
        appendLine("Receipts:")
        for (p in r.rows) appendLine(
            "  ${FlexibleDate.toDisplay(p.date)}  ${p.billNo}  ${p.rollNo} ${p.studentName}  ${money(p.amount)}"
        )
    }

    fun asCsv(): String = buildString {
        val r = _report.value ?: return@buildString
        appendLine("Date,BillNo,RollNo,StudentName,Amount,Note")
        for (p in r.rows) appendLine(
            "${p.date},${csvEscape(p.billNo)},${csvEscape(p.rollNo)},${csvEscape(p.studentName)},${p.amount},${csvEscape(p.note)}"
        )
        appendLine()
        // The empty fields place the total under the Amount column, the fifth.
        appendLine("TOTAL,,,,${r.total},")
    }

    companion object {
        /**
         * A value containing a comma, a quote or a line break is wrapped in quotes, with inner
         * quotes doubled. For example, a"b becomes "a""b".
         */
        private fun csvEscape(v: String): String =
            if (v.contains(',') || v.contains('"') || v.contains('\n') || v.contains('\r')) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }
}
