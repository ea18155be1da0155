/*
 * The manual: how to set the app up for a new year and how the day's work runs, as numbered
 * steps, each naming the screen where it is done.
 */
package com.sollelor.juniorcollege.ui.screens.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.ui.components.AppScaffold

/** The manual's chapters: a title and its steps. */
val MANUAL: List<Pair<String, List<String>>> = listOf(
    "Setting up" to listOf(
        "Master settings: the college's name and address, academic years, classes, streams, sections and batches.",
        "Subjects: the subjects of each stream, used by exams and by the timetable plan.",
        "Staff directory: every member of staff, with the login username of those who use the app.",
        "Users: a login for each member of staff; they choose their own password when they first sign in.",
        "Students or CSV import: the students, each with class, stream and section.",
    ),
    "Timetable" to listOf(
        "Timetable → Bells: the start and end of each period (for every class, or one class only).",
        "Timetable → Plan & generate: the subjects, periods a week and teachers of a class; Generate places them and shows a preview; Save timetable keeps it.",
        "Tap a period to change its subject or teacher. A teacher who already takes another class at that time is refused.",
        "Teacher workload shows the periods a week of each teacher.",
    ),
    "Every day" to listOf(
        "My day: check in when you reach college and see today's periods.",
        "Attendance: mark each class; the Daily summary lists the classes not marked yet, the absentees and the fees collected.",
        "Staff attendance: mark absent teachers; Timetable → Cover gives their periods to free teachers.",
        "Notices and Events: post notices and add college events; Holidays (from Events) keeps the holiday calendar.",
    ),
    "Keeping data safe" to listOf(
        "Backup & sync: sync with the college's cloud copy and keep a backup file.",
        "App lock: a PIN asked when the app opens.",
    ),
)

/** The manual (a drawer screen). */
@Composable
fun ManualScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The route "manual" is the one HelpScreen navigates to.
    AppScaffold(navController = navController, title = "Manual", currentRoute = "manual", userName = userName, onLogout = onLogout) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chapters are shown in the order of MANUAL, and each Pair splits into a title and its
            // list of steps.
            MANUAL.forEach { (chapter, steps) ->
                Text(chapter, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                // The index is per chapter, so numbering restarts at 1 under each title. For
                // example, the third Timetable step shows as "3. Tap a period…". The steps are
                // stored without numbers, so inserting or reordering one renumbers the rest by
                // itself.
                steps.forEachIndexed { i, s -> Text("${i + 1}. $s") }
            }
        }
    }
}
