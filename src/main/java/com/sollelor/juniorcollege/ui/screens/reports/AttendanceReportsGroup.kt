/*
 * Lays out one section of the reports menu: seven attendance and parent-contact cards stacked top
 * to bottom in a Column. The class holds the NavController, and its Group extension hands that
 * same controller to every click helper, so each card's action is built from it at composition
 * time. Group must be called from inside a Column's content, since it is a ColumnScope extension.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Keeping the NavController as a constructor property lets Group, which takes no arguments, reach
 * it for every card.
 */
class AttendanceReportsGroup(val navController: NavController) {
    @Composable
    fun ColumnScope.Group() {
        ReportsNavCard("Daily Attendance Report", "Class + stream + gender breakdown for any date (defaults to today)", "attendance_report", dailyAttendanceClick(navController))
        // An 8 dp gap goes only between cards, so the last card ends the section with no trailing
        // space.
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Monthly Attendance Report", "Per-student and per-class % for a whole month, with CSV export", "attendance_monthly", monthlyAttendanceClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Attendance Defaulters", "Students below 75% for a month, with WhatsApp reminders", "attendance_defaulters", attendanceDefaultersClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Absent 3+ Days in a Row", "Students who have missed every day for 3 or more days — call the parent early", "consecutive_absentees", consecutiveAbsenteesClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Parent Follow-ups", "Calls and messages you promised to follow up — due today or overdue", "follow_ups", parentFollowUpsClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Monthly Parent Report (WhatsApp)", "Each student's attendance for the month and latest exam marks, sent to parents one by one", "monthly_parent_report", monthlyParentReportClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Parent Contacts (VCF)", "Parents' numbers as a contacts file — import it and make WhatsApp broadcast lists", "parent_contacts", parentContactsClick(navController))
    }
}
