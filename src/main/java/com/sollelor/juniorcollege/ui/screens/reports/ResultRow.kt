/*
 * Holds one student's exam outcome and derives the figures shown in the results table. Grace marks
 * are added to the obtained marks and capped at the maximum. The resulting percentage drives
 * review, division and promotion, and each of these first checks whether marks were entered and
 * complete.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.util.ExamRules

/** One student row of the results table, already graced and resolved. */
data class ResultRow(
    /** Student id. */
    val studentId: Long,
    val rollNo: String,
    val name: String,
    val phone: String,
    val entered: Boolean,
    val obtained: Double,
    val maxTotal: Double,
    val lines: List<Pair<String, String>>,
    val passPercent: Double,
    /** Grace marks added to the obtained total. */
    private val graceMarks: Double,
    /** Own subjects with scores entered, and the total they take. */
    val ownDone: Int,
    val ownTotal: Int,
    private val examName: String,
    private val subjectMarks: List<ExamRules.SubjectMark>,
) {
    /** Key of the row in the sheet's lists: one row per student. */
    val enrollmentId: Long get() = studentId
    /** Only some of the student's own subjects have marks. */
    val incomplete: Boolean get() = entered && ownTotal > 0 && ownDone < ownTotal

    /**
     * Capped at maxTotal when it is positive, so 470 plus 40 grace with a maximum of 500 gives
     * 500. With no maximum, nothing caps it.
     */
    val effective: Double get() = (obtained + graceMarks).coerceAtMost(
        if (maxTotal > 0) maxTotal else obtained + graceMarks,
    )

    /**
     * A zero maximum gives 0 percent instead of dividing by zero.
     */
    val percent: Double get() = if (maxTotal > 0) effective * 100.0 / maxTotal else 0.0

    /** Flagged for review by the exam rules. */
    val reviewNeeded: Boolean
        get() = entered && !incomplete && ExamRules.reviewNeeded(
            examName, passPercent, subjectMarks, percent,
        )

    /** Grade/division per the shared rule; "—" until fully entered. */
    val division: String
        get() = when {
            !entered -> "Not entered"
            incomplete -> "—"
            else -> examDivision(percent, passPercent)
        }

    /** Promotion result used for the exam pass/fail view. */
    val result: String
        get() = when {
            !entered -> "-"
            // The order matters: incompleteness is reported before review or the pass mark is
            // checked.
            incomplete -> "Incomplete ($ownDone of $ownTotal subjects)"
            reviewNeeded -> "Review needed"
            percent >= passPercent -> "Promoted"
            else -> "Detained"
        }
}
