/*
 * Builds the reports screen: it creates a ReportsViewModel from the application's repositories,
 * collects its state flows, and turns the active students into gender, caste and hostel
 * cross-tabs. Content is split into collapsible groups, each shown only if the user's permissions
 * allow it, and at most one group is open at a time. ReportGroup draws the group header and body,
 * StatsTable and StatsRow render a StudentStats.Matrix as aligned rows, and ReportsNavCard draws a
 * tappable entry that hides itself when its route cannot be opened.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.canOpen
import com.sollelor.juniorcollege.ui.canUse
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.StudentStats

@Composable
fun ReportsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // The cast needs the application object to be a SollelorApp, otherwise it throws
    // ClassCastException.
    val app = context.applicationContext as SollelorApp
    // viewModel keeps one instance per owner, so this initializer runs only when no
    // ReportsViewModel exists yet; later recompositions reuse it.
    val vm: ReportsViewModel = viewModel(factory = viewModelFactory {
        initializer { ReportsViewModel(app.studentRepository, app.masterRepository, app.csvRepository, app.examModuleRepository) }
    })
    val students by vm.students.collectAsState()
    val allActive by vm.allActive.collectAsState()
    val classes by vm.classes.collectAsState()
    val selectedClassId by vm.selectedClassId.collectAsState()
    val streams by vm.streams.collectAsState()
    val selectedStreamId by vm.selectedStreamId.collectAsState()
    val selectedColumns by vm.selectedColumns.collectAsState()
    var showReportConfig by remember { mutableStateOf(false) }

    // The system create-document picker returns a null uri when the user cancels, so exportCsv
    // runs only after a file was chosen.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) vm.exportCsv(uri)
    }

    // Maps class id to name and is rebuilt only when the classes list changes; the matrices below
    // are keyed on it.
    val classNames = remember(classes) { classes.associate { it.id to it.name } }
    // Keyed on both inputs, so the statistics are recomputed only when the students or the class
    // names change, not on every recomposition.
    val genderMatrix = remember(allActive, classNames) { StudentStats.byGender(allActive, classNames) }
    val casteMatrix = remember(allActive, classNames) { StudentStats.byCaste(allActive, classNames) }
    val batches by vm.batches.collectAsState()
    val batchNames = remember(batches) { batches.associate { it.id to it.name } }
    val subjectTables by vm.subjectTables.collectAsState()
    // The hostel table groups by batch rather than class, so it depends on batchNames instead of
    // classNames.
    val hostelMatrix = remember(allActive, batchNames) {
        com.sollelor.juniorcollege.util.StudentStats.hostelByBatch(allActive, batchNames)
    }

    AppScaffold(navController, "Reports", "reports", userName, onLogout) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {

            // ── Report groups — each shows only the reports the user can open ──
            var openGroup by rememberSaveable { mutableStateOf("") }
            Text("Tap a group to open its reports",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(10.dp))

            // openGroup holds the key of the open group, with an empty string meaning none.
            // Tapping the open group clears it and tapping another replaces it. For example,
            // "students" becomes "attendance" when Attendance is tapped, which closes Students.
            // rememberSaveable keeps the choice across configuration changes.
            if (canUse("students", "reports")) ReportGroup("Students", "Student list export (CSV / PDF) and statistics",
                expanded = openGroup == "students",
                onToggle = { openGroup = if (openGroup == "students") "" else "students" }) {
                StudentsReports(vm, genderMatrix, casteMatrix, hostelMatrix, classes, selectedClassId, streams, selectedStreamId,
                    selectedColumns, showReportConfig, exportLauncher, context, students, allActive, navController,
                    classNames, batchNames, subjectTables)
            }
            Spacer(Modifier.height(10.dp))

            if (canUse("attendance", "reports")) ReportGroup("Attendance",
                "Daily, monthly, defaulters, absent 3+ days, follow-ups, parent report, contacts",
                expanded = openGroup == "attendance",
                onToggle = { openGroup = if (openGroup == "attendance") "" else "attendance" }) {
                AttendanceReports(navController)
            }
            Spacer(Modifier.height(10.dp))

            if (canUse("exams", "reports", "timetable")) ReportGroup("Exams & board exam",
                "Results, analysis, marks tracker, board results & toppers, teacher workload",
                expanded = openGroup == "exams",
                onToggle = { openGroup = if (openGroup == "exams") "" else "exams" }) {
                ExamsReports(navController)
            }
            Spacer(Modifier.height(10.dp))

            // This group has no permission check, so it is always listed.
            ReportGroup("Records", "Missing details, photos, certificates & register, ID cards, merit certificates, annual report",
                expanded = openGroup == "records",
                onToggle = { openGroup = if (openGroup == "records") "" else "records" }) {
                RecordsReports(navController)
            }

            if (canUse("fees")) {
                // The spacer sits inside the check so a hidden Fees group leaves no trailing gap
                // after Records.
                Spacer(Modifier.height(10.dp))
                ReportGroup("Fees", "Fee defaulters and fee collection",
                    expanded = openGroup == "fees",
                    onToggle = { openGroup = if (openGroup == "fees") "" else "fees" }) {
                    FeesReports(navController)
                }
            }
        }
    }
}

/** One collapsible reports group — tap to open/close. */
@Composable
private fun ReportGroup(
    title: String,
    summary: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header and the body share one column, so the body appears directly under its header when
    // expanded.
    Column(Modifier.fillMaxWidth()) {
        Surface(
            color = MaterialTheme.colorScheme.primaryContainer,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the texts all remaining width and keeps the icon at the right
                // edge.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(summary, style = MaterialTheme.typography.bodySmall)
                }
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    if (expanded) "Collapse" else "Expand",
                )
            }
        }
        // The body is composed only while expanded, so a collapsed group's content does no work.
        if (expanded) {
            Column(Modifier.padding(top = 8.dp, bottom = 4.dp), content = content)
        }
    }
}

/** One row of the student-statistics matrix; cells are tappable when onCellClick is set. */
@Composable
private fun StatsRow(label: String, cells: List<String>, bold: Boolean,
                     onCellClick: ((Int) -> Unit)? = null) {
    // Every row uses the same 120dp label width and 52dp per cell, which keeps the cells of
    // different rows lined up as columns.
    val cellW = 52.dp
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, modifier = Modifier.width(120.dp))
        cells.forEachIndexed { i, v ->
            val cellModifier = if (onCellClick != null)
                // The cell index i is handed to the callback; primary colour and underline mark
                // cells as tappable only when a callback exists.
                Modifier.width(cellW).clickable { onCellClick(i) } else Modifier.width(cellW)
            Text(v, style = MaterialTheme.typography.bodySmall,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                color = if (onCellClick != null) MaterialTheme.colorScheme.primary else Color.Unspecified,
                textDecoration = if (onCellClick != null) TextDecoration.Underline else TextDecoration.None,
                modifier = cellModifier)
        }
    }
}

/** Renders a cross-tab built by StudentStats; cells are tappable when onCellClick is set. */
@Composable
internal fun StatsTable(title: String, m: StudentStats.Matrix,
                       onCellClick: ((StudentStats.Row, StudentStats.Matrix) -> Unit)? = null) {
    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    Card(Modifier.fillMaxWidth()) {
        // Horizontal scrolling lets a matrix wider than the screen scroll sideways inside its
        // card.
        Column(Modifier
            .horizontalScroll(rememberScrollState())
            .padding(10.dp)) {
            // The header gets "Total" appended to match each row's cells plus its total. With
            // columns M, F and a row with cells 3, 2 and total 5, the header reads M, F, Total and
            // the row reads 3, 2, 5. The header is never tappable.
            StatsRow(m.firstHeader, m.columns + "Total", bold = true)
            HorizontalDivider()
            m.rows.forEach { r ->
                StatsRow(r.label, r.cells.map { "$it" } + "${r.total}", bold = false,
                    onCellClick = onCellClick?.let { cb -> { cb(r, m) } })
            }
            HorizontalDivider()
            val g = m.grand
            // The grand-total row is bold and, like data rows, passes m.grand to the callback when
            // one is set.
            StatsRow(g.label, g.cells.map { "$it" } + "${g.total}", bold = true,
                onCellClick = onCellClick?.let { cb -> { cb(m.grand, m) } })
        }
    }
}

@Composable
internal fun ReportsNavCard(title: String, subtitle: String, route: String? = null, onClick: () -> Unit) {
    // Returning before composing anything removes the card entirely when a route is given and
    // canOpen rejects it; a card with a null route is always shown.
    if (route != null && !canOpen(route)) return
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            }
            // A right-pointing chevron glyph hints that the card navigates elsewhere.
            Text("\u203a", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}
