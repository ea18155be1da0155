/*
 * One row of the exam time-table editor (a subject, or the MIL subjects bundled together, sharing
 * one date) and the weekday name printed beside each date.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import com.sollelor.juniorcollege.util.FlexibleDate
import java.time.format.TextStyle
import java.util.Locale

/** A time-table row: its [label] and the subjects whose paper falls on the row's date. */
data class TtRow(val label: String, val subjectIds: List<Long>)

/** The weekday of a date ("2026-07-10" gives "Friday"); "" when it is not a date. */
fun weekdayOf(isoDate: String): String =
    FlexibleDate.tryParse(isoDate)?.dayOfWeek?.getDisplayName(TextStyle.FULL, Locale.ENGLISH).orEmpty()
