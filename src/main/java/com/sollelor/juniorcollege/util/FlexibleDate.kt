/*
 * Reads dates typed or imported in the forms the office uses (ISO yyyy-MM-dd, dd-MM-yyyy,
 * dd/MM/yyyy, dd.MM.yyyy, single-digit days and months, "5 Jun 2024") and writes them back as ISO
 * for storage or as dd-MM-yyyy for display.
 */
package com.sollelor.juniorcollege.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.util.Locale

/** Tolerant date parsing and the app's display form (dd-MM-yyyy). */
object FlexibleDate {
    private val DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-uuuu", Locale.US)

    // Strict resolving, so 31-02-2024 is refused instead of rolled to March.
    private val READ: List<DateTimeFormatter> = listOf(
        "uuuu-M-d", "d-M-uuuu", "d/M/uuuu", "d.M.uuuu", "uuuu/M/d",
        "d-MMM-uuuu", "d MMM uuuu", "d MMMM uuuu",
    ).map {
        DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(it)
            .toFormatter(Locale.US).withResolverStyle(ResolverStyle.STRICT)
    }

    /** The date in [s] (surrounding spaces ignored), or null when it is blank or no known form. */
    fun tryParse(s: String): LocalDate? {
        val t = s.trim()
        if (t.isEmpty()) return null
        return READ.firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(t, f) }.getOrNull() }
    }

    /** [s] as an ISO date (yyyy-MM-dd), or null when it is not a date. */
    fun normalizeToIso(s: String): String? = tryParse(s)?.toString()

    /** [s] as dd-MM-yyyy; a blank or unreadable value comes back as it is. */
    fun toDisplay(s: String): String = tryParse(s)?.format(DISPLAY) ?: s

    /** Today as dd-MM-yyyy. */
    fun todayDisplay(): String = LocalDate.now().format(DISPLAY)
}
