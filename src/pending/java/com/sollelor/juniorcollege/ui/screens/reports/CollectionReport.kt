/*
 * Holds a collection report's date range, its rows and daily totals, and recomputes the grand
 * total and per-method split from the rows on every read.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.dao.CollectionRow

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
}
