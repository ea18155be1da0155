/*
 * Form fill-up status report: for the +2 Second Year board exam form fill-up, the counts and the
 * lists of students still pending and already done (the same students the form fill-up tab
 * ticks), shareable as a PDF.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.screens.exam.FormFillupTabViewModel
import com.sollelor.juniorcollege.util.PdfExporter

/** The form fill-up report drawer screen. */
@Composable
fun FormFillupReportScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory builds the view model from the app's repositories, and viewModel() hands back
    // the same instance to this screen's owner on every recomposition.
    val vm: FormFillupTabViewModel = viewModel(factory = viewModelFactory {
        initializer { FormFillupTabViewModel(app.studentRepository, app.masterRepository) }
    })
    // The header counts come from doneCount and totalCount, not from the lists split below.
    val students by vm.students.collectAsState()
    val done by vm.doneCount.collectAsState()
    val total by vm.totalCount.collectAsState()
    // partition keeps the input order and puts formFillupDone students first, pending ones second.
    // It runs again on every composition.
    val (filled, pending) = students.partition { it.formFillupDone }

    AppScaffold(navController, "Form Fill-Up Status", "form_fillup_report", userName, onLogout) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item {
                // For example, done 40 and total 52 gives "40 of 52 done · 12 pending".
                Text("$done of $total done · ${total - done} pending", style = MaterialTheme.typography.titleMedium)
                // The button is disabled while there are no students, and the PDF text is built at
                // click time from the current lists.
                OutlinedButton(enabled = students.isNotEmpty(), onClick = {
                    val text = buildString {
                        appendLine("FORM FILL-UP STATUS — $done of $total done")
                        appendLine()
                        appendLine("PENDING (${pending.size})")
                        // padEnd(6) lines names up after roll numbers of up to six characters,
                        // while longer roll numbers push the name right without being cut.
                        pending.forEach { appendLine("  ${it.rollNo.padEnd(6)} ${it.studentName}") }
                        appendLine()
                        appendLine("DONE (${filled.size})")
                        filled.forEach { appendLine("  ${it.rollNo.padEnd(6)} ${it.studentName}") }
                    }
                    PdfExporter.exportAndShare(context, "form_fillup_status", text)
                }) { Text("Share PDF") }
                Text("Pending (${pending.size})", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            }
            // The "p" and "d" prefixes keep the pending and done keys distinct within the one
            // LazyColumn.
            items(pending, key = { "p${it.id}" }) { ListItem(headlineContent = { Text(it.studentName) }, supportingContent = { Text("Roll ${it.rollNo}") }) }
            // The Done heading gets its own item, so it sits between the two student lists.
            item { Text("Done (${filled.size})", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
            items(filled, key = { "d${it.id}" }) { ListItem(headlineContent = { Text(it.studentName) }, supportingContent = { Text("Roll ${it.rollNo}") }) }
        }
    }
}
