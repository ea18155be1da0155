package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.util.YearReport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Session-to-date attendance: the window runs from the session start up to
 * the given date (today by default).
 */
object SessionAttendance {
    /** Today as yyyy-MM-dd. */
    fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Session start: June 1 of the session start year for [isoDate]. */
    fun sessionStart(isoDate: String): String =
        "${YearReport.sessionStartYear(isoDate)}-06-01"

    /** Per-student attendance aggregate from the session start up to [isoDate]. */
    fun observe(repo: AttendanceRepository, isoDate: String = today()) =
        repo.observeAggregateByStudentInRange(sessionStart(isoDate), isoDate)
}
