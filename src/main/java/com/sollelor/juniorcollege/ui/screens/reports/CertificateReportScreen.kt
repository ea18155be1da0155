/*
 * Certificate report: which admission documents each active student has not handed in. The user
 * picks the document columns (all by default) and a class; the list shows each student missing at
 * least one of them, and the report is shared as a PDF or a CSV file.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.util.FileNames
import com.sollelor.juniorcollege.util.PdfExporter

/** The document columns of the report: heading and whether a record holds the document. */
val CERT_COLUMNS: List<Pair<String, (StudentDocumentsEntity) -> Boolean>> = listOf(
    "10th certificate" to { it.tenthCertificate },
    "Conduct" to { it.conductCertificate },
    "Migration" to { it.migrationCertificate },
    "SLC" to { it.slc },
    "Aadhaar" to { it.aadhaarCopy },
    "Caste" to { it.casteCertificateCopy },
    "Residence" to { it.residenceCertificateCopy },
    "Income" to { it.incomeCertificateCopy },
    "Bank passbook" to { it.bankPassbookCopy },
)

/** The headings of [columns] that [row] lacks; a student without a record lacks all. */
fun missingDocs(row: CertRow, columns: List<String>): List<String> =
    CERT_COLUMNS.filter { it.first in columns }
        .filter { (_, has) -> row.docs?.let(has) != true }
        .map { it.first }

/** The certificate report drawer screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CertificateReportScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The context is also used inside the button handlers, for the PDF export and to start the CSV
    // share chooser.
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a SollelorApp; every
    // repository below comes from it.
    val app = context.applicationContext as SollelorApp
    // Each collectAsState starts from an empty list, so until the first emission the report is
    // empty and both export buttons are disabled.
    val students by app.studentRepository.observeAllActive().collectAsState(initial = emptyList())
    val docs by app.studentDocumentsRepository.observeAll().collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    // Starts with every heading picked; remember keeps the picks across recompositions but not
    // once the screen leaves the composition.
    var columns by remember { mutableStateOf(CERT_COLUMNS.map { it.first }) }
    var classId by remember { mutableStateOf<Long?>(null) }
    // Rebuilt on every recomposition: students are filtered by class, paired with their missing
    // headings, and dropped when nothing is missing. For example, with only SLC picked, a student
    // whose record has slc true drops out, while a student with no record stays with the list SLC.
    // With no column picked every list is empty, so rows is empty.
    val rows = certRows(students.filter { classId == null || it.classId == classId }, docs)
        .map { it to missingDocs(it, columns) }
        .filter { it.second.isNotEmpty() }
    // Gives an empty string for a null id or a class not in the list, so the exports and the
    // overline show a blank class rather than failing.
    val className = { id: Long? -> classes.firstOrNull { it.id == id }?.name.orEmpty() }

    AppScaffold(navController, "Certificate Report", "certificate_report", userName, onLogout) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            // Picking a class sets classId, which changes rows on the next recomposition.
            ExposedDropdown("Class", classes.map { it.id to it.name }, classId, { classId = it },
                Modifier.fillMaxWidth().padding(top = 8.dp), nullLabel = "All classes", nullItem = -1L)
            // Chips always appear in CERT_COLUMNS order; toggling appends or removes the heading
            // in columns, and the order inside columns never reaches the output, since missingDocs
            // and the CSV header both walk CERT_COLUMNS.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CERT_COLUMNS.forEach { (name, _) ->
                    FilterChip(name in columns, { columns = if (name in columns) columns - name else columns + name },
                        label = { Text(name) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both export buttons are enabled only while at least one student has something
                // missing.
                OutlinedButton(enabled = rows.isNotEmpty(), onClick = {
                    val text = buildString {
                        appendLine("CERTIFICATE REPORT — documents not yet received")
                        appendLine()
                        // Fixed-width text: roll padded to 6 characters, name cut or padded to 28
                        // and class to 14, then the missing headings joined by commas; a roll
                        // longer than 6 characters is not cut, so its line shifts right.
                        rows.forEach { (r, missing) ->
                            appendLine("${r.student.rollNo.padEnd(6)} ${r.student.studentName.take(28).padEnd(28)} ${className(r.student.classId).take(14).padEnd(14)} ${missing.joinToString(", ")}")
                        }
                    }
                    PdfExporter.exportAndShare(context, "certificate_report", text, true)
                }) { Text("PDF") }
                OutlinedButton(enabled = rows.isNotEmpty(), onClick = {
                    val cols = CERT_COLUMNS.map { it.first }.filter { it in columns }
                    val csv = buildString {
                        // The header is Roll, Name, Class and then only the picked headings, in
                        // CERT_COLUMNS order, each cell passed through csvCell.
                        appendLine((listOf("Roll", "Name", "Class") + cols).joinToString(",") { csvCell(it) })
                        // Each picked column gets MISSING or OK; since rows keeps only students
                        // with something missing, every data line has at least one MISSING.
                        rows.forEach { (r, missing) ->
                            appendLine((listOf(r.student.rollNo, r.student.studentName, className(r.student.classId)) +
                                cols.map { if (it in missing) "MISSING" else "OK" }).joinToString(",") { csvCell(it) })
                        }
                    }
                    FileNames.writeExport(context, "certificate_report", "csv") { it.write(csv.toByteArray()) }?.let { uri ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Reached only when writeExport gave a uri; the read-permission flag lets
                        // the receiving app open it, and FLAG_ACTIVITY_NEW_TASK lets startActivity
                        // run from a context that is not an activity.
                        context.startActivity(Intent.createChooser(send, "Share CSV").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text("CSV") }
            }
            // Counts students after the class and column filters, the same rows that are listed
            // and exported.
            Text("${rows.size} student(s) with documents missing", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline)
            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                // Keyed by student id, and LazyColumn requires unique keys, so each student must
                // yield one row; a blank roll number is shown as a dash.
                items(rows, key = { it.first.student.id }) { (r, missing) ->
                    ListItem(
                        headlineContent = { Text("${r.student.studentName} (Roll ${r.student.rollNo.ifBlank { "-" }})") },
                        supportingContent = { Text("Missing: " + missing.joinToString(", ")) },
                        overlineContent = { Text(className(r.student.classId)) },
                    )
                }
            }
        }
    }
}

/** [v] quoted for CSV when it holds a comma, quote or line break. */
private fun csvCell(v: String): String =
    if (v.any { it == ',' || it == '"' || it == '\n' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
