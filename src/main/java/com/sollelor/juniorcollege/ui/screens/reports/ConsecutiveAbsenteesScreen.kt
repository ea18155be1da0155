/*
 * Students absent three or more school days running (AbsenceStreaks over the last 45 days of
 * marks), longest run first, each with a button that messages the parent (AbsenteeMessageAction:
 * WhatsApp, else SMS) and records the follow-up.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.util.AbsenceStreaks
import com.sollelor.juniorcollege.util.FlexibleDate

/** A student on an absence streak of [days] school days, with the parent's [phone]. */
data class AbsenteeRow(
    val student: StudentEntity,
    val name: String,
    val rollNo: String,
    val phone: String,
    val days: Int,
    /** First day of the run, yyyy-MM-dd. */
    val from: String,
)

/** Active students with a current absence streak, longest first. */
fun absenteeRows(students: List<StudentEntity>, streaks: Map<Long, AbsenceStreaks.Streak>): List<AbsenteeRow> =
    students.mapNotNull { s ->
        streaks[s.id]?.let { AbsenteeRow(s, s.studentName, s.rollNo, s.mobileNo1.ifBlank { s.whatsappNo }, it.days, it.from) }
    }.sortedWith(compareByDescending<AbsenteeRow> { it.days }.thenBy { it.name })

/** The consecutive absentees screen. */
@Composable
fun ConsecutiveAbsenteesScreen(navController: NavController, userName: String) {
    // Handed to AbsenteeMessageAction for each row, along with the scope and app.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // Coroutines started through this scope are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The flow is created once inside remember, so recompositions do not query again; the 45-day
    // window is therefore fixed when the screen is first composed.
    val marks by remember { app.attendanceRepository.observeForDateRange(AbsenceStreaks.daysAgo(45), AbsenceStreaks.daysAgo(0)) }
        .collectAsState(emptyList())
    // Remembered for the same reason: one subscription to the active students for the life of the
    // screen.
    val students by remember { app.studentRepository.observeAllActive() }.collectAsState(emptyList())
    // Recomputed only when marks or students change. Streaks are keyed by student id, and
    // absenteeRows keeps only listed active students, so a streak of a student who is no longer
    // active is not shown.
    val rows = remember(marks, students) { absenteeRows(students, AbsenceStreaks.compute(marks)) }

    ReportScaffold(navController, "Absent 3+ Days in a Row") { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            // Uses AbsenceStreaks.MIN_DAYS, so the heading follows that threshold rather than a
            // fixed number.
            Text("${rows.size} student(s) absent ${AbsenceStreaks.MIN_DAYS}+ school days running", fontWeight = FontWeight.Bold)
            // Also shown before the first emission, since both lists start empty.
            if (rows.isEmpty()) EmptyState("Nobody is on an absence streak")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed by student id; absenteeRows maps each student once, so no id repeats.
                items(rows, key = { it.student.id }) { r ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${r.name} · Roll ${r.rollNo}", fontWeight = FontWeight.SemiBold)
                                // The phone is mobileNo1, or whatsappNo when that is blank; when
                                // both are blank the line ends in "no number". A run of 5 days
                                // reads "5 days since" followed by the run's first day as
                                // FlexibleDate displays it.
                                Text(
                                    "${r.days} days since ${FlexibleDate.toDisplay(r.from)}" + if (r.phone.isBlank()) " · no number" else " · ${r.phone}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // A new AbsenteeMessageAction is built for each row on each
                            // recomposition and is itself the click handler.
                            OutlinedButton(onClick = AbsenteeMessageAction(r, context, scope, app, userName)) { Text("Message") }
                        }
                    }
                }
            }
        }
    }
}
