/*
 * One student's attendance, a sub screen (route student_attendance_history/{studentId}): the
 * session's days marked, days present, days absent and percentage, then every marked day, newest
 * first, as present or absent.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.ui.theme.DangerRed
import com.sollelor.juniorcollege.ui.theme.SuccessGreen
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.FlexibleDate

/** The attendance history of [studentId]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentAttendanceHistoryScreen(navController: NavController, studentId: Long) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // viewModel() reuses the instance held for this back stack entry. The initializer, and the
    // studentId it captures, therefore runs only the first time the screen is shown.
    val vm: StudentAttendanceHistoryViewModel = viewModel(factory = viewModelFactory {
        initializer { StudentAttendanceHistoryViewModel(app.studentRepository, app.attendanceRepository, studentId) }
    })
    // These are StateFlows, so collectAsState starts from each flow's current value. The title
    // shows no name while the student is still null.
    val student by vm.student.collectAsState()
    val history by vm.history.collectAsState()
    val stats by vm.stats.collectAsState()
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Attendance · ${student?.studentName.orEmpty()}") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        LazyColumn(Modifier.padding(p).fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item {
                SectionCard("This session") {
                    Text("Days marked: ${stats.marked}")
                    // Absent is not counted on its own: it is marked minus present. For example,
                    // 20 marked with 17 present shows Absent: 3.
                    Text("Present: ${stats.present}   Absent: ${stats.marked - stats.present}")
                    // The percentage comes ready from the view model and is shown with one
                    // decimal, for example 85.0%.
                    Text("Attendance: ${"%.1f".format(stats.percent)}%", fontWeight = FontWeight.Bold)
                }
            }
            // The empty message sits under the stats card, so the session totals always show, even
            // with no days marked.
            if (history.isEmpty()) item { EmptyState("No attendance marked yet") }
            // Days are keyed by attendance row id, which must be unique within the history.
            items(history, key = { it.id }) { a ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(FlexibleDate.toDisplay(a.date), Modifier.weight(1f))
                    // Every status other than PRESENT shows as a red Absent. This matches the
                    // stats card, which counts anything not present as absent.
                    val present = a.status == AttendanceStatus.PRESENT
                    Text(if (present) "Present" else "Absent", color = if (present) SuccessGreen else DangerRed, fontWeight = FontWeight.SemiBold)
                }
                HorizontalDivider()
            }
        }
    }
}
