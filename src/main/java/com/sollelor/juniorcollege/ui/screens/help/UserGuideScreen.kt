/*
 * The user guide: every area of the app as the drawer lists it, each screen with a line on what
 * it is for; tapping a screen the user may open opens it.
 */
package com.sollelor.juniorcollege.ui.screens.help

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.LocalModules
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.drawerSectionsFor
import com.sollelor.juniorcollege.util.Modules

/** What each screen is for, by route name. */
val GUIDE: Map<String, String> = mapOf(
    "dashboard" to "Today at a glance: what needs attention, attendance, birthdays and the latest notices.",
    "start_my_day" to "Check in when you reach college and see your periods for today.",
    "search" to "Find a student by name, roll number or phone.",
    "daily_summary" to "Attendance by class, the classes not marked yet, absentees and the fees collected on a day.",
    "student_list" to "Every student, with filters; open one for the profile.",
    "student_add" to "Admit a new student.",
    "attendance_mark" to "Mark a class present or absent for the day.",
    "timetable" to "The week of each class; bells, plan and generate, and cover for absent teachers.",
    "passport_photos" to "Students' passport photos.",
    "exam_hub" to "Exams, their timetables, admit cards and results.",
    "class_marks_entry" to "Enter the marks of a class for an exam.",
    "subject_management" to "The subjects of each stream.",
    "seating_plan" to "Seat students in exam rooms.",
    "board_results" to "Board examination results.",
    "enquiries" to "Admission enquiries and their follow-ups.",
    "admission_pipeline" to "Where each admission stands.",
    "fee_collection" to "Take fees and print receipts.",
    "fees_defaulters" to "Students with fees due.",
    "docs_out" to "Documents lent to students and their return.",
    "handover" to "Certificates handed over to students.",
    "certificate_register" to "The register of certificates issued.",
    "alumni" to "Former students.",
    "notices" to "Post notices for everyone and read the notice board.",
    "events" to "College events: add, edit, view and delete; the holiday calendar.",
    "achievements" to "Students' achievements.",
    "staff_directory" to "Every member of staff and their details.",
    "staff_attendance" to "Mark staff present, absent or on leave.",
    "leave_requests" to "Staff leave requests and their approval.",
    "lesson_log" to "What was taught in each period.",
    "staff_messages" to "Messages between the office and staff.",
    "reports" to "Reports of students, attendance, exams and fees.",
    "batch_box" to "Everything about one batch in one place.",
    "user_management" to "Logins of the staff (administrator).",
    "master_settings" to "College details, years, classes, streams and sections (administrator).",
    "promotion" to "Promote a class to the next year or mark it passed out (administrator).",
    "csv_import" to "Bring in students from a spreadsheet (administrator).",
    "backup" to "Sync with the cloud copy and keep backups (administrator).",
    "activity_log" to "Who did what and when (administrator).",
    "recycle_bin" to "Deleted records and their restore (administrator).",
    "change_password" to "Choose a new password.",
    "app_lock" to "A PIN asked when the app opens.",
    "important_contacts" to "Phone numbers and emails the college keeps, by category.",
    "help" to "This help, the manual and the guide.",
)

/** The user guide (a drawer screen). */
@Composable
fun UserGuideScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The sections depend on the admin flag and the module set, both read from composition locals.
    // Two users, or the same user with different modules on, can therefore see different lists.
    val sections = drawerSectionsFor(LocalIsAdmin.current, LocalModules.current)
    // The route "user_guide" is the one HelpScreen navigates to.
    AppScaffold(navController = navController, title = "User guide", currentRoute = "user_guide", userName = userName, onLogout = onLogout) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Sections and their entries keep the order drawerSectionsFor returns; the guide does
            // no sorting of its own.
            sections.forEach { section ->
                Text(section.title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
                section.entries.forEach { entry ->
                    val open = navController.graph.hasDeepLink(Uri.parse("android-app://androidx.navigation/${entry.route}"))
                    Column(
                        Modifier.fillMaxWidth()
                            .then(if (open) Modifier.clickable { navController.navigate(entry.route) } else Modifier)
                            .padding(vertical = 4.dp),
                    ) {
                        // The label comes from the drawer entry, not from GUIDE, so it matches
                        // what the drawer shows.
                        Text(entry.label, fontWeight = FontWeight.SemiBold)
                        // The lookup key is Modules.routeName(entry.route), not the raw route.
                        // When no GUIDE entry matches, only the label is shown, with no blank line
                        // under it.
                        GUIDE[Modules.routeName(entry.route)]?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}
