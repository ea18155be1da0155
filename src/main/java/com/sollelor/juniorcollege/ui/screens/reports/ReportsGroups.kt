/*
 * The bodies of the reports screen's groups: the student list export with its filters, columns
 * and statistics tables (a row of the gender, caste or hostel table opens its students'
 * table); the attendance, exams and records groups (AttendanceReportsGroup, ExamsReportsGroup, RecordsReportsGroup); the
 * fees group; and the click helpers that open each report card's route.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.CSV_HEADERS
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.util.FileNames
import com.sollelor.juniorcollege.util.StudentStats

/** The Students group: class/stream filter, CSV columns and export, then the count tables. */
@Composable
internal fun ColumnScope.StudentsReports(
    vm: ReportsViewModel,
    genderMatrix: StudentStats.Matrix,
    casteMatrix: StudentStats.Matrix,
    hostelMatrix: StudentStats.Matrix,
    classes: List<ClassEntity>,
    selectedClassId: Long?,
    streams: List<StreamEntity>,
    selectedStreamId: Long?,
    selectedColumns: List<String>,
    showReportConfig: Boolean,
    exportLauncher: ManagedActivityResultLauncher<String, android.net.Uri?>,
    context: Context,
    students: List<StudentEntity>,
    allActive: List<StudentEntity>,
    navController: NavController,
    classNames: Map<Long, String>,
    batchNames: Map<Long, String>,
    subjectTables: List<ReportsViewModel.SubjectTable>,
) {
    // The remember has no key, so showReportConfig only seeds the toggle on first composition and
    // later changes to the argument are ignored.
    var config by remember { mutableStateOf(showReportConfig) }
    Row {
        // The setters store the choice in ReportsViewModel, whose students flow re-filters
        // allActive. A null id there means all classes or all streams.
        ExposedDropdown("Class", classes.map { it.id to it.name }, selectedClassId, vm::selectClass, Modifier.weight(1f), "All classes", null)
        ExposedDropdown("Stream", streams.map { it.id to it.name }, selectedStreamId, vm::selectStream, Modifier.weight(1f), "All streams", null)
    }
    // students is allActive narrowed by class and stream. For example, picking one class with 40
    // of 300 active students shows "40 of 300 active students".
    Text("${students.size} of ${allActive.size} active students", Modifier.padding(vertical = 4.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The launcher only receives a suggested file name. The button is disabled when the filter
        // leaves no students.
        Button(onClick = { exportLauncher.launch(FileNames.export("students", "csv")) }, enabled = students.isNotEmpty()) { Text("Export CSV") }
        TextButton(onClick = { config = !config }) { Text("Columns (${selectedColumns.size})") }
    }
    // The checkboxes follow CSV_HEADERS order. toggleColumn rebuilds the list in that order when a
    // column is re-added, so the export's column order never depends on click order.
    if (config) CSV_HEADERS.forEach { col ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(col in selectedColumns, { vm.toggleColumn(col) })
            Text(col)
        }
    }
    Spacer(Modifier.height(8.dp))
    // A row's label is a class name, looked up in classNames. The table lists that class's
    // students with a Gender column but no gender filter, so boys and girls appear together.
    StatsTable("Boys and girls by class", genderMatrix) { r, _ -> openStudentTable(navController, r.label, classNames, "Gender") }
    Spacer(Modifier.height(8.dp))
    StatsTable("Caste by class", casteMatrix) { r, _ -> openStudentTable(navController, r.label, classNames, "Caste") }
    Spacer(Modifier.height(8.dp))
    // The hostel table's rows are batches, so the label is resolved against batchNames and passed
    // as batchId instead of classId.
    StatsTable("Hostel by batch", hostelMatrix) { r, _ -> openStudentTable(navController, r.label, batchNames, "Hostel", byBatch = true) }
    // Each stream's subject table gets a spacer above it. These tables take no click handler, so
    // their rows open nothing.
    subjectTables.forEach { t ->
        Spacer(Modifier.height(8.dp))
        StatsTable("Subjects — ${t.streamName}", t.table)
    }
}

/** The Attendance group's cards. */
@Composable
internal fun ColumnScope.AttendanceReports(navController: NavController) = with(AttendanceReportsGroup(navController)) { Group() }

/** The Exams group's cards. */
@Composable
internal fun ColumnScope.ExamsReports(navController: NavController) = with(ExamsReportsGroup(navController)) { Group() }

/** The Records group's cards. */
@Composable
internal fun ColumnScope.RecordsReports(navController: NavController) = with(RecordsReportsGroup(navController)) { Group() }

/** The Fees group's cards. */
@Composable
internal fun ColumnScope.FeesReports(navController: NavController) {
    // The fees cards build their clicks with open directly instead of named helpers. The route
    // strings here must match navigation destinations just like the helpers below.
    ReportsNavCard("Fees Defaulters", "Students with a fee balance, by class, with WhatsApp reminders", "fees_defaulters", open(navController, "fees_defaulters"))
    Spacer(Modifier.height(8.dp))
    ReportsNavCard("Fee Collection", "Money collected over a date range, by how it was paid", "fee_collection", open(navController, "fee_collection"))
}

/**
 * Opens the student table of the class (or, [byBatch], the batch) named [label] in [names], with
 * the [extraCol] column; a row of no known class or batch (the Total row) lists every student.
 */
private fun openStudentTable(n: NavController, label: String, names: Map<Long, String>, extraCol: String, byBatch: Boolean = false) {
    // The first class or batch whose name equals the label wins, so two classes with the same name
    // both open the first. With no match, as for a Total row, -1 is sent and filterOf drops it (it
    // keeps only ids above 0), so the table shows every active student.
    val id = names.entries.firstOrNull { it.value == label }?.key ?: -1L
    // The label is encoded so that spaces, "&", "?" or the "·" separator cannot break the query
    // string. extraCol is left unencoded and is only ever one of the fixed words passed in above.
    val title = android.net.Uri.encode("$label · $extraCol")
    // Only one of classId and batchId carries the looked-up id, and the other is -1. For example,
    // batch id 7 gives classId=-1&batchId=7.
    n.navigate("report_student_table?title=$title&classId=${if (byBatch) -1L else id}&batchId=${if (byBatch) id else -1L}&extraCol=$extraCol")
}

/** A click that opens [route]. */
private fun open(navController: NavController, route: String): () -> Unit = { navController.navigate(route) }

/**
 * Each helper binds one fixed route. NavController.navigate throws for a route the graph does not
 * have, so renaming a destination means changing its string here.
 */
internal fun dailyAttendanceClick(n: NavController) = open(n, "attendance_report")
internal fun monthlyAttendanceClick(n: NavController) = open(n, "attendance_monthly")
internal fun attendanceDefaultersClick(n: NavController) = open(n, "attendance_defaulters")
internal fun consecutiveAbsenteesClick(n: NavController) = open(n, "consecutive_absentees")
internal fun parentFollowUpsClick(n: NavController) = open(n, "follow_ups")
internal fun monthlyParentReportClick(n: NavController) = open(n, "monthly_parent_report")
internal fun parentContactsClick(n: NavController) = open(n, "parent_contacts")
/**
 * The exam helpers are called from ExamsReportsGroup, and their routes are independent of the card
 * keys passed to ReportsNavCard.
 */
internal fun examResultSheetClick(n: NavController) = open(n, "exam_result_sheet")
internal fun examAnalysisClick(n: NavController) = open(n, "exam_analysis")
internal fun formFillUpReportClick(n: NavController) = open(n, "form_fillup_report")
internal fun boardExamReadinessClick(n: NavController) = open(n, "board_exam_readiness")
internal fun atRiskStudentsClick(n: NavController) = open(n, "at_risk_students")
internal fun marksTrackerClick(n: NavController) = open(n, "marks_tracker")
internal fun boardResultsClick(n: NavController) = open(n, "board_results")
internal fun teacherWorkloadClick(n: NavController) = open(n, "teacher_workload")
internal fun classMarksEntryClick(n: NavController) = open(n, "class_marks_entry")
/**
 * RecordsReportsGroup passes each of these helpers the NavController it holds. Its card keys
 * happen to equal these routes except for "duplicate_students", which is also the route.
 */
internal fun dataQualityClick(n: NavController) = open(n, "data_quality")
internal fun photoModeClick(n: NavController) = open(n, "photo_mode")
internal fun passportPhotosClick(n: NavController) = open(n, "passport_photos")
internal fun duplicateFinderClick(n: NavController) = open(n, "duplicate_students")
internal fun certificateReportClick(n: NavController) = open(n, "certificate_report")
internal fun certificateRegisterClick(n: NavController) = open(n, "certificate_register")
internal fun holidayCalendarClick(n: NavController) = open(n, "holidays")
internal fun studentIdCardsClick(n: NavController) = open(n, "id_cards")
internal fun meritCertificatesClick(n: NavController) = open(n, "merit_certificates")
/**
 * This is the last card of the records group. The helper returns a fresh lambda on each call, so
 * every recomposition of the group builds new click objects.
 */
internal fun annualReportClick(n: NavController) = open(n, "annual_report")
