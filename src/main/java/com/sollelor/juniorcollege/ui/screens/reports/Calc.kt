/*
 * Holds one student's computed marks totals; incomplete is true only when the student has own
 * items and not all are done.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

data class Calc(
    val st: StudentEntity,
    val ls: List<Any>,
    val obtained: Double,
    val maxT: Double,
    val pct: Double,
    val ownDone: Int,
    val ownTotal: Int
) {
    val incomplete: Boolean get() = ownTotal > 0 && ownDone < ownTotal
}
