/*
 * Students at risk: session attendance under 75% or under 33% in the latest exam, each with its
 * reasons, and the list exported as a CSV file (saved where the user picks) or shared as a PDF.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.util.FileNames

/** A student at risk and why. */
data class AtRiskRow(val studentId: Long, val rollNo: String, val name: String, val classStream: String, val reasons: List<String>)

/** The at-risk students screen. */
@Composable
fun AtRiskStudentsScreen(navController: NavController) {
    /**
     * The context is used twice: its application object supplies the repositories, and the context
     * itself goes to both exports.
     */
    val context = LocalContext.current
    /**
     * The cast requires the running Application to be SollelorApp. Any other application class
     * throws ClassCastException here.
     */
    val app = context.applicationContext as SollelorApp
    /**
     * The factory's initializer runs only when the ViewModel store holds no instance yet. The four
     * repositories are therefore read once, and the same view model survives recompositions.
     */
    val vm: AtRiskStudentsViewModel = viewModel(factory = viewModelFactory {
        initializer { AtRiskStudentsViewModel(app.studentRepository, app.masterRepository, app.attendanceRepository, app.examModuleRepository) }
    })
    /**
     * Every new list the view model emits recomposes the screen. The enabled state of both export
     * buttons is derived from this value.
     */
    val rows by vm.rows.collectAsState()
    /**
     * CreateDocument opens the system save dialog with the suggested file name. The callback gets
     * null when the user backs out, and then no CSV is written.
     */
    val csvSave = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) vm.exportCsv(context, uri)
    }
    /**
     * Both actions stay disabled while the list is empty. The CSV action goes through the save
     * dialog first, while the PDF export is started at once with the context.
     */
    ReportScaffold(navController, "At-Risk Students", actions = {
        IconButton(onClick = { csvSave.launch(FileNames.export("at-risk-students", "csv")) }, enabled = rows.isNotEmpty()) { Icon(Icons.Filled.Description, "Save CSV") }
        IconButton(onClick = { vm.exportPdf(context) }, enabled = rows.isNotEmpty()) { Icon(Icons.Filled.PictureAsPdf, "Export PDF") }
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            // The count is shown even at zero, so the header reads "0 student(s) at risk" above
            // the empty state.
            Text("${rows.size} student(s) at risk", fontWeight = FontWeight.Bold)
            // The empty state does not replace the list. The LazyColumn below is still composed,
            // just with no items.
            if (rows.isEmpty()) EmptyState("No student is at risk")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying items by studentId keeps each card tied to its student when the list
                // changes. LazyColumn keys must be unique, so each studentId may appear only once
                // in rows.
                items(rows, key = { it.studentId }) { r ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            Text("${r.name} · Roll ${r.rollNo}", fontWeight = FontWeight.SemiBold)
                            Text(r.classStream, style = MaterialTheme.typography.bodySmall)
                            // The reasons are joined on one line: two reasons A and B show as "A;
                            // B". An empty list gives an empty line.
                            Text(r.reasons.joinToString("; "), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
