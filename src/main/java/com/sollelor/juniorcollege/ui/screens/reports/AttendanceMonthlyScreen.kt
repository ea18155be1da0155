/*
 * The monthly attendance report: the month's present and marked days per active student, summed
 * per class and stream and overall, stepped month by month, with the day-by-day register exported
 * as a PDF (optionally for one class) and the report shared as CSV.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.util.FileNames

/** Percent of [present] over [total] days, whole; 0 when nothing is marked. */
private fun pct(present: Int, total: Int): Int = if (total == 0) 0 else present * 100 / total

/** One student's month: days present of days marked. */
data class MonthlyStudentRow(
    val rollNo: String,
    val name: String,
    val className: String,
    val streamName: String,
    val present: Int,
    val total: Int,
) {
    /** Whole percent present. */
    val percent: Int get() = pct(present, total)
}

/** A class-stream group's (or everyone's) month: days present of days marked. */
data class MonthlyGroupSummary(val label: String, val present: Int, val total: Int) {
    /** Whole percent present. */
    val percent: Int get() = pct(present, total)
}

/** The month's report: its label ("March 2024"), student rows, group summaries and the overall line. */
data class MonthlyReport(
    val monthLabel: String,
    val rows: List<MonthlyStudentRow>,
    val groupSummaries: List<MonthlyGroupSummary>,
    val overall: MonthlyGroupSummary,
)

/** The monthly attendance report screen. */
@Composable
fun AttendanceMonthlyScreen(navController: NavController) {
    /**
     * The context supplies the application object, and it is passed to the register export and the
     * CSV share.
     */
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    /**
     * The factory runs only when no MonthlyAttendanceViewModel exists in the store. The chosen
     * month therefore lives in the view model and survives recomposition.
     */
    val vm: MonthlyAttendanceViewModel = viewModel(
        factory = viewModelFactory {
            initializer { MonthlyAttendanceViewModel(app.studentRepository, app.attendanceRepository, app.masterRepository) }
        },
    )
    /**
     * The report stays null until the first one is built. Until then the month label shows "…",
     * the CSV action is disabled and the list shows only its header.
     */
    val report by vm.report.collectAsState()
    /**
     * The register export is disabled while the view model reports it is loading.
     */
    val loading by vm.loading.collectAsState()
    /**
     * The classes feed both the dropdown's choices and the name lookup for the register export.
     */
    val classes by vm.classes.collectAsState()
    /**
     * The chosen class is held with remember, not rememberSaveable, so it resets to null ("All
     * classes") when the activity is recreated. In this screen it is used only by the register
     * export; the report on screen is not filtered by it.
     */
    var classId by remember { mutableStateOf<Long?>(null) }

    /**
     * The class name is looked up at click time. With classId null no class matches, and orEmpty
     * passes an empty name instead of null.
     */
    ReportScaffold(navController, "Monthly Attendance", actions = {
        IconButton(onClick = {
            vm.exportRegister(context, classId, classes.firstOrNull { it.id == classId }?.name.orEmpty())
        }, enabled = !loading) { Icon(Icons.Filled.PictureAsPdf, "Export register PDF") }
        IconButton(onClick = {
            shareCsv(context, vm.buildCsv(), FileNames.export("monthly-attendance", "csv"))
        }, enabled = report != null) { Icon(Icons.Filled.Download, "Share CSV") }
    }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The month stepper and the class dropdown form one list item, so they scroll away
            // with the report.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The arrows only call the view model. The new month reaches the screen
                    // through the report flow.
                    IconButton(onClick = vm::prevMonth) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous month") }
                    // The label takes the remaining width, which pushes the next-month arrow to
                    // the right edge.
                    Text(report?.monthLabel ?: "…", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = vm::nextMonth) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next month") }
                }
                // The options are id-to-name pairs. Picking one only updates the local classId,
                // and the null entry is shown as "All classes".
                ExposedDropdown(
                    "Register class", classes.map { it.id to it.name }, classId, { classId = it },
                    Modifier.fillMaxWidth(), nullLabel = "All classes", nullItem = null,
                )
            }
            // The summary, group lines and student rows are added only once a report exists.
            report?.let { r ->
                item {
                    // The percent comes from pct, which truncates. For example, 450 of 600 days
                    // gives 45000/600 = 75%, while 449 of 600 gives 44900/600 = 74.83, shown as
                    // 74%.
                    Text("${r.overall.label}: ${r.overall.present} / ${r.overall.total} days (${r.overall.percent}%)", fontWeight = FontWeight.Bold)
                }
                // The group summaries are shown in the order the report holds them.
                items(r.groupSummaries) { g -> Text("${g.label}: ${g.present} / ${g.total} (${g.percent}%)") }
                item { HorizontalDivider() }
                // These items have no key, so a row's identity is its position in the list.
                items(r.rows) { s ->
                    Row(Modifier.fillMaxWidth()) {
                        Text("${s.rollNo}  ${s.name}", Modifier.weight(1f))
                        // For example, 18 of 22 days gives 1800/22 = 81.8, shown as 81%. A student
                        // with no marked days shows 0/0 and 0%, because pct returns 0 when the
                        // total is zero.
                        Text("${s.present}/${s.total}  ${s.percent}%")
                    }
                }
            }
        }
    }
}
