/*
 * Shows the alumni list for a records screen and lets a user edit one student's alumni details.
 * The screen builds its view model from the application's repositories and collects its rows. It
 * narrows the rows first by passing year and then by a search query, and it works out summary
 * counts from the year-filtered set. Picking a row sets the editing state, which opens
 * AlumniDialog; saving hands the edited entity to the view model and closes the dialog.
 * alumniBoardText formats a board result as display text; the short message is office's toast.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold

@Composable
fun AlumniScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory passes the app's repositories into the view model; viewModel keeps one instance
    // per owner, so the initializer does not run again on recomposition.
    val vm: AlumniViewModel = viewModel(factory = viewModelFactory {
        initializer { AlumniViewModel(app.studentRepository, app.masterRepository, app.alumniRepository, app.boardResultRepository) }
    })
    val rows by vm.rows.collectAsState()
    // Null means no year filter, so every row passes the year check below.
    var yearFilter by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<AlumniRow?>(null) }

    // Year filter, search and summary counts.
    val years = rows.map { it.passingYear }.filter { it.isNotBlank() }.distinct().sortedDescending()
    // The summary counts below use inYear rather than shown, so typing a search changes the list
    // but not the counts.
    val inYear = rows.filter { yearFilter == null || it.passingYear == yearFilter }
    // The match ignores case and surrounding spaces in the query, and a missing record adds empty
    // fields. For example, " pune " matches a city of "Pune".
    val shown = inYear.filter { r -> query.isBlank() || listOf(r.student.studentName, r.record?.nextInstitution ?: "", r.record?.nextCourse ?: "", r.record?.city ?: "").any { it.contains(query.trim(), ignoreCase = true) } }
    // A row counts when it has either a next course or a next institution; a row with no record
    // never counts.
    val withDetails = inYear.count { !it.record?.nextCourse.isNullOrBlank() || !it.record?.nextInstitution.isNullOrBlank() }
    val topCourses = com.sollelor.juniorcollege.util.RecordsLogic.topCounts(inYear.mapNotNull { it.record?.nextCourse })
    val topColleges = com.sollelor.juniorcollege.util.RecordsLogic.topCounts(inYear.mapNotNull { it.record?.nextInstitution })

    AppScaffold(navController, "Alumni", "alumni", userName, onLogout) { p ->
        LazyColumn(
            modifier = Modifier.padding(p).fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The callbacks write back into this composable's state, so each change recomposes the
            // screen and refilters the rows.
            alumniList(shown, years, yearFilter, query, inYear, withDetails, topCourses, topColleges, onYearChange = { yearFilter = it }, onQueryChange = { query = it }, onEdit = { editing = it }, context)
        }
    }

    // The dialog is shown only while editing is non-null; both Cancel and Save set it back to
    // null.
    editing?.let { row ->
        AlumniDialog(row, { editing = null }) { saved -> vm.save(saved); editing = null }
    }
}

/** Board result label with its percentage; empty when no board result is entered. */
fun alumniBoardText(b: com.sollelor.juniorcollege.data.local.entity.BoardResultEntity?): String {
    // A null entity or any unlisted result code returns an empty string straight from the when.
    val label = when (b?.result) {
        "PASS" -> "Pass"
        "FAIL" -> "Fail"
        "COMPARTMENTAL" -> "Compartmental"
        "ABSENT" -> "Absent"
        "WITHHELD" -> "Withheld"
        else -> return ""
    }
    // A percentage is computed only when both marks are positive and the result is not ABSENT or
    // WITHHELD; this keeps a zero maximum out of the calculation.
    val pct = if ((b != null) && b.maxMarks > 0 && b.totalMarks > 0 && b.result != "ABSENT"
        && b.result != "WITHHELD")
        com.sollelor.juniorcollege.util.Insights.boardPercent(b.totalMarks, b.maxMarks) else null
    // Whole numbers drop the decimal part. For example, 85.0 gives "Pass · 85%" and 85.5 gives
    // "Pass · 85.5%".
    val pctText = if (pct != null) " · " + (if (pct % 1.0 == 0.0) pct.toLong().toString() else pct.toString()) + "%" else ""
    return label + pctText
}

@Composable
fun AlumniDialog(row: AlumniRow, onDismiss: () -> Unit, onSave: (AlumniEntity) -> Unit) {
    // With no stored record, a fresh entity keyed by the student id is edited, so saving creates
    // the record.
    val existing = row.record ?: AlumniEntity(row.student.id)
    // A blank stored year falls back to the row's passing year.
    var year by remember { mutableStateOf(existing.passingYear.ifBlank { row.passingYear }) }
    var result by remember { mutableStateOf(existing.boardResult) }
    var institution by remember { mutableStateOf(existing.nextInstitution) }
    var course by remember { mutableStateOf(existing.nextCourse) }
    var city by remember { mutableStateOf(existing.city) }
    var phone by remember { mutableStateOf(existing.phone) }
    var notes by remember { mutableStateOf(existing.notes) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(row.student.studentName) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(year, { year = it }, label = { Text("Passing year (e.g. 2024-25)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
                // A result already recorded in Board Results is shown read-only; otherwise it
                // can be entered here.
                if (row.board.isNotBlank()) {
                    // The result state still holds the stored boardResult here, and it is saved
                    // unchanged apart from trimming.
                    Text("Board result (from Board Results): ${row.board}", Modifier.padding(vertical = 8.dp))
                } else {
                    OutlinedTextField(result, { result = it }, label = { Text("Board result") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                OutlinedTextField(course, { course = it }, label = { Text("Next course") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(institution, { institution = it }, label = { Text("Next institution") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(city, { city = it }, label = { Text("City / location") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(phone, { phone = it }, label = { Text("Contact phone") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
                // Notes is the only field that is not single-line, so longer text can wrap.
                OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { TextButton(onClick = {
            onSave(existing.copy(
                updatedAtMillis = System.currentTimeMillis(), passingYear = year.trim(),
                boardResult = result.trim(), nextInstitution = institution.trim(),
                nextCourse = course.trim(), city = city.trim(), phone = phone.trim(),
                notes = notes.trim()
            ))
        }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
