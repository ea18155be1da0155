/*
 * Holds a collection report's date range, its rows and daily totals, and recomputes the grand
 * total, the per-method split and the screen's row lists (by mode, by day's collection, by payment
 * method) from the rows on every read.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.dao.CollectionRow
import com.sollelor.juniorcollege.util.FlexibleDate

/** Day-wise total: the date (ISO) and the amount collected on it. */
typealias DailyTotal = Pair<String, Double>

/** One line of a breakdown: its [mode] (or name), how many students paid and the amount. */
data class ModeRow(val mode: String, val students: Int, val total: Double) {
    /** The line's label, as the collector lists read it. */
    val name: String get() = mode
}

data class CollectionReport(
    val from: String,
    val to: String,
    val rows: List<CollectionRow>,
    val byDay: List<DailyTotal>,
) {
    val total: Double get() = rows.sumOf { it.amount }

    /** Per payment method breakdown, in [PAY_METHOD_ORDER] followed by "Not given". */
    val byMethod: List<Pair<String, Double>>
        get() {
            val sums = rows.groupBy { payMethodOf(it.note) }.mapValues { (_, rs) -> rs.sumOf { it.amount } }
            // Methods with no rows are skipped, and rows whose method falls outside this list are
            // left out of the breakdown.
            return (PAY_METHOD_ORDER + "Not given").mapNotNull { method ->
                sums[method]?.let { method to it }
            }
        }

    private fun breakdown(key: (CollectionRow) -> String, order: List<String>): List<ModeRow> =
        rows.groupBy(key).map { (k, rs) -> ModeRow(k, rs.map { it.rollNo to it.studentName }.distinct().size, rs.sumOf { it.amount }) }
            .sortedBy { order.indexOf(it.mode).let { i -> if (i < 0) Int.MAX_VALUE else i } }

    /** Receipts by how they were paid (the mode read from the note), in [PAY_METHOD_ORDER] then "Not given". */
    val modeRows: List<ModeRow> get() = breakdown({ payMethodOf(it.note) }, PAY_METHOD_ORDER + "Not given")

    /** What was collected each day, by date; the row's name is the date as shown. */
    val collectors: List<ModeRow> get() = breakdown({ FlexibleDate.toDisplay(it.date) }, byDay.map { FlexibleDate.toDisplay(it.first) })

    /** Payment methods from the notes, as [byMethod] with the number of students. */
    val payMethodRows: List<ModeRow> get() = modeRows
}
