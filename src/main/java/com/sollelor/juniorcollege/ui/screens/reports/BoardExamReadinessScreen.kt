/*
 * Shows a screen of student readiness rows that the header describes as +2 Second Year students,
 * with a toggle to hide students who have no issues. The view model is built from the
 * application's student, master, attendance and student-documents repositories, and it exposes
 * `rows` as state. The screen filters and counts those rows locally. The current toggle value is
 * passed to both CSV export and reload, so they can match what is on screen. `docsComplete` is a
 * separate helper that reports whether a student's documents record has every required flag set.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.compose.runtime.collectAsState
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold

@Composable
fun BoardExamReadinessScreen(
    navController: NavController,
    userName: String,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the manifest's application class is `SollelorApp`.
    val app = context.applicationContext as SollelorApp
    // The initializer runs only when the ViewModelStoreOwner has no instance yet, so the
    // repositories are read once per retained view model, not on every recomposition.
    val viewModel: BoardExamReadinessViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                BoardExamReadinessViewModel(
                    app.studentRepository,
                    app.masterRepository,
                    app.attendanceRepository,
                    app.studentDocumentsRepository
                )
            }
        }
    )
    // Each new list emitted by `rows` triggers recomposition, and that recomputes the remembered
    // filter and count below.
    val rows by viewModel.rows.collectAsState()
    // Starts as true, so the list opens showing only students with at least one issue.
    var showOnlyIssues by remember { mutableStateOf(true) }

    // CSV export launcher
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> if (uri != null) viewModel.exportCsv(context, uri, showOnlyIssues) }

    // Keyed on both inputs, so it recomputes only when the data or the toggle changes. For
    // example, with 40 rows of which 6 have issues, the toggle on gives 6 cards and off gives 40.
    val visible = remember(rows, showOnlyIssues) {
        if (showOnlyIssues) rows.filter { it.issues.isNotEmpty() } else rows
    }
    // Counted over all rows, not `visible`, so the header figure stays the same when the switch
    // flips.
    val totalIssueStudents = remember(rows) { rows.count { it.issues.isNotEmpty() } }

    AppScaffold(
        navController = navController,
        title = "Board Exam Readiness",
        currentRoute = "board_exam_readiness",
        userName = userName,
        onLogout = onLogout
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Column(Modifier.padding(16.dp)) {
                // Uses the error colour when any student has a gap. With 0 gaps it reads like "0
                // of 40" in the outline colour.
                Text(
                    text = "$totalIssueStudents of ${rows.size} +2 Second Year students have at least one gap before the board exam",
                    color = if (totalIssueStudents > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Show only students with a gap", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Switch(checked = showOnlyIssues, onCheckedChange = { showOnlyIssues = it })
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The string is only the suggested file name. The user picks the location, and
                    // a cancelled picker returns a null uri, which the launcher callback ignores.
                    OutlinedButton(onClick = { csvLauncher.launch("+2_Second_Year_Board_Exam_Readiness.csv") }, modifier = Modifier.weight(1f)) { Text("Export CSV") }
                    // Passes the current toggle, so whatever the view model does on reload uses
                    // the same filter choice as the screen.
                    Button(onClick = { viewModel.exportPdf(context, showOnlyIssues) }, modifier = Modifier.weight(1f)) { Text("Export PDF") }
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items have no stable key, so each card is matched by its position in `visible`.
                items(visible) { row ->
                    ReadinessCard(row)
                }
            }
        }
    }
}

/**
 * Returns false when no documents record exists. It is true only if all nine flags are true, so a
 * single missing document makes the result false.
 */
fun docsComplete(d: StudentDocumentsEntity?): Boolean =
    d != null && d.tenthCertificate && d.conductCertificate && d.migrationCertificate && d.slc &&
    d.aadhaarCopy && d.casteCertificateCopy && d.residenceCertificateCopy && d.incomeCertificateCopy && d.bankPassbookCopy
