/*
 * Groups one exam's result rows under a group label and derives a one-line count summary from
 * them.
 */
package com.sollelor.juniorcollege.ui.screens.reports

/** [subjects] are the sheet's subject columns in order, each with its full marks. */
data class ResultSheet(val examName: String, val groupLabel: String, val rows: List<ResultRow>, val subjects: List<Pair<String, Double>> = emptyList()) {
    val summary: String
        get() {
            val entered = rows.count { it.entered }
            val p = rows.count { it.result == "Promoted" }
            val d = rows.count { it.result == "Detained" }
            val inc = rows.count { it.incomplete }
            // Results are matched as exact strings, and the Review and Incomplete parts appear
            // only when nonzero, so three rows with two entered and one Promoted give "2 / 3
            // entered  •  Promoted 1, Detained 0".
            return "$entered / ${rows.size} entered  •  Promoted $p, Detained $d" +
                (if (rows.any { it.reviewNeeded }) ", Review needed ${rows.count { it.reviewNeeded }}" else "") +
                (if (inc > 0) ", Incomplete $inc" else "")
        }
}
