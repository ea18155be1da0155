/*
 * Small rules of the records screens: the most frequent answers in a column (where alumni went)
 * and the year a student passes out, worked out from the session they were admitted in.
 */
package com.sollelor.juniorcollege.util

/** Counting and year rules for the records screens. */
object RecordsLogic {
    /**
     * The [limit] most frequent non-blank [values], compared trimmed and without case, each with
     * its count; the first spelling met is the one shown.
     */
    fun topCounts(values: List<String>, limit: Int = 5): List<Pair<String, Int>> =
        values.map { it.trim() }.filter { it.isNotBlank() }
            .groupBy { it.lowercase() }
            .map { (_, same) -> same.first() to same.size }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first.lowercase() })
            .take(limit)

    /**
     * The year a student of the two-year course admitted in session [yearLabel] passes out: the
     * session's first year plus two ("2023-24" gives "2025"); "" when the label holds no year.
     */
    fun passingYearFromSession(yearLabel: String): String =
        Regex("""\d{4}""").find(yearLabel)?.value?.toInt()?.plus(2)?.toString().orEmpty()
}
