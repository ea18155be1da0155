/*
 * Applies a pass-percent review rule only to exams whose names look like routine tests. The rule
 * first checks the exam name, then the overall percentage, and then each subject's own percentage
 * or absence.
 */
package com.sollelor.juniorcollege.util

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Decides whether the pass-percent review rule applies to an exam. */
object ExamRules {
    /** Class test, monthly, internal, unit test and weekly exams use the pass-percent rule. */
    val TEST_EXAM =
        Regex("""class\s*test|monthly|internal|unit\s*test|weekly""", RegexOption.IGNORE_CASE)

    /**
     * The match can occur anywhere in the name and ignores case, and \s* also allows "classtest".
     * For example, "Monthly Test" matches.
     */
    fun isTestExam(name: String): Boolean = TEST_EXAM.containsMatchIn(name)

    /** Does the pass-percent rule apply to this exam? */
    fun applies(examName: String): Boolean = isTestExam(examName)

    /** One subject's result as far as the rule is concerned. */
    data class SubjectMark(
        val marks: Double,
        val maxMarks: Double,
        val absent: Boolean,
    )

    /**
     * Whether a student must be reviewed under the pass-percent rule: overall below
     * [passPercent], or any subject absent / below [passPercent]. Always false
     * when [applies] is false.
     */
    fun reviewNeeded(
        examName: String,
        passPercent: Double,
        marks: List<SubjectMark>,
        overallPct: Double,
    ): Boolean {
        if (!applies(examName)) return false
        // The overall percentage is checked first, so a low overall result returns true without
        // scanning subjects.
        if (overallPct < passPercent) return true
        return marks.any { m ->
            val belowPass = m.maxMarks > 0 && m.marks * 100 / m.maxMarks < passPercent
            m.absent || belowPass
        }
    }
}
