/*
 * CSV import: for students, fees, payments, marks, documents and subjects, save a template (the
 * header row the import reads) or pick a filled file to import. The import's summary is shown
 * with each rejected row and why.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.repository.CsvImportSummary
import com.sollelor.juniorcollege.data.repository.DocumentsCsvRepository
import com.sollelor.juniorcollege.data.repository.FeesCsvRepository
import com.sollelor.juniorcollege.data.repository.MarksCsvRepository
import com.sollelor.juniorcollege.data.repository.SubjectsCsvRepository
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.util.ActivityLog
import kotlinx.coroutines.launch

/** One kind of CSV file: its [title], template file name, template writer and importer. */
class CsvKind(
    val title: String,
    val fileName: String,
    val writeTemplate: suspend (Uri) -> Unit,
    val import: suspend (Uri) -> CsvImportSummary,
)

/** The kinds of CSV import, over the app's repositories. */
fun csvKinds(app: SollelorApp): List<CsvKind> {
    /**
     * A new set of repositories is built on each call; the screen remembers the result, so this
     * happens once per composition.
     */
    val db = app.database
    /**
     * One fees repository serves both the Fees and the Payments kinds.
     */
    val fees = FeesCsvRepository(app, db.studentDao(), db.feeDao())
    val marks = MarksCsvRepository(app, db.studentDao(), db.masterDao(), app.examModuleRepository)
    val docs = DocumentsCsvRepository(app, db.studentDao(), db.studentDocumentsDao())
    val subjects = SubjectsCsvRepository(app, db.studentDao(), db.masterDao(), app.examModuleRepository)
    /**
     * The list's order is the order of the cards, and the titles act as LazyColumn keys, so each
     * title must stay unique.
     */
    return listOf(
        CsvKind("Students", "students-template.csv", { app.csvRepository.exportStudents(it, emptyList()) }, { importStudentsCsv(app, it) }),
        CsvKind("Fees", "fees-template.csv", fees::writeFeesTemplate, fees::importFees),
        CsvKind("Payments", "payments-template.csv", fees::writePaymentsTemplate, fees::importPayments),
        CsvKind("Marks", "marks-template.csv", marks::writeTemplate, marks::importMarks),
        CsvKind("Documents", "documents-template.csv", docs::writeTemplate, docs::importDocuments),
        CsvKind("Subjects", "subjects-template.csv", subjects::writeTemplate, subjects::importSubjects),
    )
}

/** CSV import, a drawer screen. */
@Composable
fun CsvImportScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // Tied to the composition: leaving the screen cancels a template write or import still
    // running.
    val scope = rememberCoroutineScope()
    val kinds = remember { csvKinds(app) }
    // The kind a file picker is open for.
    var pending by remember { mutableStateOf<CsvKind?>(null) }
    // True while a job runs; it disables all the buttons until the job ends.
    var busy by remember { mutableStateOf(false) }
    // The title and summary of the latest import; it stays on screen until another import replaces
    // it.
    var result by remember { mutableStateOf<Pair<String, CsvImportSummary>?>(null) }
    var note by remember { mutableStateOf<String?>(null) }

    // busy is set before the launch so the buttons disable at once; an exception becomes a note
    // such as "Import failed: <message>", falling back to the exception's class name, and finally
    // clears busy on success or failure.
    fun run(what: String, block: suspend () -> Unit) {
        busy = true
        scope.launch {
            try { block() } catch (e: Exception) { note = "$what failed: ${e.message ?: e.javaClass.simpleName}" } finally { busy = false }
        }
    }
    val saveTemplate = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val k = pending ?: return@rememberLauncherForActivityResult
        // Cleared before the work starts so a later picker result can't run against this kind.
        pending = null
        // A null uri means the user backed out of the picker; nothing is written.
        if (uri != null) run("Template") { k.writeTemplate(uri); note = "${k.title} template saved" }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val k = pending ?: return@rememberLauncherForActivityResult
        pending = null
        if (uri != null) run("Import") {
            // Clears an earlier note so a stale message doesn't sit above the new summary.
            note = null
            val s = k.import(uri)
            result = k.title to s
            // Logged only after import returns; if it throws, run shows the failure, nothing is
            // logged and the previous result stays.
            ActivityLog.log("import", "${k.title} CSV imported", "${s.imported} of ${s.total} rows")
        }
    }

    AppScaffold(navController, "CSV Import", "csv_import", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    "Save a template, fill it in a spreadsheet, save it as CSV, then import it. Rows with problems are skipped and listed.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (busy) item { Text("Working…") }
            note?.let { n -> item { Text(n, color = MaterialTheme.colorScheme.primary) } }
            result?.let { (title, s) ->
                item {
                    SectionCard("$title import") {
                        // With imported 8, total 10 and failed 2 this reads "Imported 8 of 10
                        // rows; 2 failed", followed by one error line per rejected row.
                        Text("Imported ${s.imported} of ${s.total} rows; ${s.failed} failed", fontWeight = FontWeight.SemiBold)
                        s.errors.forEach { e -> Text("Row ${e.row}: ${e.message}", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            items(kinds, key = { it.title }) { k ->
                SectionCard(k.title) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // pending is set before launching because the picker callback reads it to
                        // know which kind the file is for; the kind's file name is offered as the
                        // default name.
                        OutlinedButton(enabled = !busy, onClick = { pending = k; saveTemplate.launch(k.fileName) }) { Text("Template") }
                        Button(enabled = !busy, onClick = { pending = k; pickFile.launch(arrayOf("text/*", "application/*")) }) {
                            Text("Import ${k.title.lowercase()}")
                        }
                    }
                }
            }
        }
    }
}
