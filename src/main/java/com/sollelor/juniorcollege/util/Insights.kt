/*
 * Board exam results worked out: a student's percentage, the pass rate overall and by stream, the
 * toppers, and per-subject averages from the marks each student's result holds.
 */
package com.sollelor.juniorcollege.util

import kotlin.math.roundToLong

/** Board result figures for the results and alumni screens. */
object Insights {
    /** One student's board result as the analysis reads it. */
    data class BoardRow(
        val studentId: Long,
        val name: String,
        val stream: String,
        val percent: Double,
        val result: String,
    )

    /** How many passed of those with a result, in one group ([label] is the stream, or "All"). */
    data class PassRate(val label: String, val entered: Int, val passed: Int) {
        /** Passed as a percentage of those entered, 0 when none is. */
        val percent: Double get() = if (entered == 0) 0.0 else round2(passed * 100.0 / entered)
    }

    /** The pass rate of everyone ([overall]) and of each stream ([byStream], by name). */
    data class BoardAnalysis(val overall: PassRate, val byStream: List<PassRate>)

    /** Marks in one subject across the students: average, highest and how many had it. */
    data class SubjectStat(val subject: String, val average: Double, val highest: Double, val count: Int)

    /** The result codes, in the order the dialog offers them, and their labels. */
    object BoardResult {
        /** Every code a board result may hold. */
        val ALL: List<String> = listOf("PASS", "FAIL", "COMPARTMENTAL", "ABSENT", "WITHHELD")

        /** The label of [code] ("PASS" gives "Pass"); an unknown code is shown as it is. */
        fun label(code: String): String = when (code) {
            "PASS" -> "Pass"
            "FAIL" -> "Fail"
            "COMPARTMENTAL" -> "Compartmental"
            "ABSENT" -> "Absent"
            "WITHHELD" -> "Withheld"
            else -> code
        }
    }

    /** [total] out of [max] as a percentage to two places; 0 when [max] is not positive. */
    fun boardPercent(total: Double, max: Double): Double = if (max <= 0.0) 0.0 else round2(total * 100.0 / max)

    /** [v] without a trailing ".0": 85.0 gives "85", 85.5 gives "85.5". */
    fun fmtNum(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    /** The pass rate overall and per stream; a row counts as passed when its result is PASS. */
    fun boardAnalysis(rows: List<BoardRow>): BoardAnalysis {
        fun rate(label: String, of: List<BoardRow>) = PassRate(label, of.size, of.count { it.result == "PASS" })
        return BoardAnalysis(
            rate("All", rows),
            rows.groupBy { it.stream }.toSortedMap().map { (stream, of) -> rate(stream, of) },
        )
    }

    /** The [n] passed students with the highest percentages, best first. */
    fun toppers(rows: List<BoardRow>, n: Int): List<BoardRow> =
        rows.filter { it.result == "PASS" }.sortedByDescending { it.percent }.take(n)

    /** Per-subject figures over each student's subject → marks map, by subject name. */
    fun subjectStats(perStudent: List<Map<String, Double>>): List<SubjectStat> =
        perStudent.flatMap { it.entries }.groupBy({ it.key }, { it.value }).toSortedMap()
            .map { (subject, marks) -> SubjectStat(subject, round2(marks.average()), marks.max(), marks.size) }

    private fun round2(v: Double): Double = (v * 100).roundToLong() / 100.0
}
