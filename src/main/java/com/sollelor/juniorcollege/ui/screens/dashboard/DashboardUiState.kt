/*
 * The plain value types the dashboard's ViewModel exposes: the student and today's attendance
 * counts, today's staff attendance, and one batch's attendance today.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

/** Student counts and today's student attendance. */
data class DashboardUiState(
    val totalStudents: Int = 0,
    val activeStudents: Int = 0,
    val inactiveStudents: Int = 0,
    val boys: Int = 0,
    val girls: Int = 0,
    val passedOut: Int = 0,
    val exRegular: Int = 0,
    val discontinued: Int = 0,
    /** Students marked today. */
    val todayMarked: Int = 0,
    val todayPresent: Int = 0,
    val todayAbsent: Int = 0,
    /** Present as a share of marked, 0–100; 0 when nobody is marked. */
    val todayPercent: Double = 0.0,
)

/** Today's attendance of active staff; [total] also counts those not yet marked. */
data class StaffAttendanceTodayStats(
    val total: Int = 0,
    val present: Int = 0,
    val absent: Int = 0,
    val leave: Int = 0,
)

/** One batch's student attendance today: [present] of [total] marked. */
data class BatchAttendanceRow(val label: String, val present: Int, val total: Int)
