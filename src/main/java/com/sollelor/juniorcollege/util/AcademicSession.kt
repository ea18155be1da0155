/*
 * Works out academic-session text from an academic-year label such as "2024-25": the session a
 * student is in (a second-year student is one year on from the year of admission) and the start
 * and end years of the two-year course printed on ID cards. Labels that do not start with a year
 * are returned as they are.
 */
package com.sollelor.juniorcollege.util

/** Academic-session helpers. */
object AcademicSession {

    private val LABEL = Regex("""^\s*(\d{4})\s*[-/–]\s*(\d{2}|\d{4})\s*$""")

    /**
     * Session of a student admitted in [yearLabel] who is now in [className]: "2023-24" and
     * "Second Year Arts" give "2024-25"; a first-year class keeps the label. The end year keeps
     * the label's form (two or four digits).
     */
    fun forStudent(yearLabel: String, className: String): String {
        val m = LABEL.find(yearLabel) ?: return yearLabel
        if (!isSecondYear(className)) return yearLabel.trim()
        val start = m.groupValues[1].toInt() + 1
        val endDigits = m.groupValues[2].length
        val end = start + 1
        return "$start-" + if (endDigits == 2) "%02d".format(end % 100) else "$end"
    }

    /** Start and end year of the two-year course begun in [yearLabel]: "2024-25" gives ("2024", "2026"). */
    fun courseSpan(yearLabel: String): Pair<String, String> {
        val start = Regex("""\d{4}""").find(yearLabel)?.value?.toInt() ?: return Pair("", "")
        return Pair("$start", "${start + 2}")
    }

    /** A class name naming the second year: "Second Year", "2nd yr", "XII", "12". */
    internal fun isSecondYear(className: String): Boolean {
        val c = className.lowercase()
        return "second" in c || "2nd" in c || Regex("""\bxii\b""").containsMatchIn(c) || Regex("""\b12\b""").containsMatchIn(c)
    }
}
