/*
 * One student's attendance in the current session, for the attendance history screen.
 */
package com.sollelor.juniorcollege.ui.screens.students

/** Days [marked] and days [present] since the session began, and the [percent] present (0.0 when none marked). */
data class AttendanceHistoryStats(
    val marked: Int = 0,
    val present: Int = 0,
    val percent: Double = 0.0,
)
