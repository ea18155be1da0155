/*
 * The state of the staff roll-call: the selected day, the marks staged for it, and whether a save
 * is running or has finished.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Today as yyyy-MM-dd in UTC, the way [StaffAttendanceViewModel.setDate] formats days. */
internal fun staffAttendanceToday(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/** What the staff attendance screen shows: [date] (yyyy-MM-dd) and the status staged per staff id. */
data class StaffAttendanceUiState(
    val date: String = staffAttendanceToday(),
    val markedStatus: Map<Long, StaffAttendanceStatus> = emptyMap(),
    val isSaving: Boolean = false,
    val saved: Boolean = false,
)
