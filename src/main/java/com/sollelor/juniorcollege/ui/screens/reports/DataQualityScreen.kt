/*
 * Renders the data issues report as a Compose screen: it builds a DataQualityViewModel from the
 * app's student, master and exam module repositories, then collects the view model's result, class
 * and stream lists and the selected class and stream ids. Class and stream picks go to setClassId
 * and setStreamId, and the screen redraws from whatever the flows emit next. A null result counts
 * as still loading. The top bar buttons pass the current result or its groups to
 * DataQualityExporter, labelled with the same scope text the filters describe.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

// "Data Issues" report — for every active student, flags missing or conflicting details,
// grouped by issue; each group expands to list the affected students.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataQualityScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a SollelorApp, so this
    // screen depends on that application class being the one in use.
    val app = context.applicationContext as SollelorApp
    // viewModel reuses an existing instance for the same owner, so the initializer, and with it
    // the repository wiring, runs only when the view model is first created.
    val vm: DataQualityViewModel = viewModel(
        factory = viewModelFactory {
            initializer { DataQualityViewModel(app.studentRepository, app.masterRepository, app.examModuleRepository) }
        }
    )
    val result by vm.result.collectAsState()
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val classId by vm.classId.collectAsState()
    val streamId by vm.streamId.collectAsState()

    // While loading, groups is empty, so the PDF button stays disabled and the group loop draws
    // nothing.
    val groups = result?.groups ?: emptyList()
    // The label joins the names of the selected class and stream that are found in the loaded
    // lists, for example class XI and stream Science give "XI Science". When neither id matches an
    // entry, the joined text is blank and falls back to "All students".
    val scopeLabel = listOfNotNull(
        classes.firstOrNull { it.id == classId }?.name,
        streams.firstOrNull { it.id == streamId }?.name
    ).joinToString(" ").ifBlank { "All students" }

    // The CSV action reads vm.result.value at click time rather than the captured result, and it
    // is enabled only when at least one student has an issue. The PDF action needs at least one
    // group.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Data Issues") },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } },
                actions = {
                    IconButton(
                        onClick = { vm.result.value?.let { DataQualityExporter.exportCsv(context, it, scopeLabel) } },
                        enabled = result != null && result!!.students.isNotEmpty()
                    ) { Icon(Icons.Default.TableChart, contentDescription = "Excel list of students with issues") }
                    IconButton(
                        onClick = { DataQualityExporter.exportPdf(context, groups, scopeLabel) },
                        enabled = groups.isNotEmpty()
                    ) { Icon(Icons.Default.PictureAsPdf, contentDescription = "PDF summary report") }
                },
                colors = sollelorTopBarColors()
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Text(
                "Active students with missing or conflicting details — photo, contact, DOB, parents, address, caste, PEN, APAAR, session, subjects and MIL. " +
                    "Fix them from each student's profile, or re-import a corrected CSV. " +
                    "The table icon gives an Excel list with one row per student.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline
            )
            Spacer(Modifier.height(10.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Entries with id 0 are put in front of each list to offer an "All" choice, so
                // picking them sends 0 to setClassId or setStreamId.
                LabeledDropdown("Class", listOf(ClassEntity(0, "All classes")) + classes, classId, { it.name }, { it.id }, { vm.setClassId(it) }, Modifier.weight(1f))
                LabeledDropdown("Stream", listOf(StreamEntity(0, "All streams", 0)) + streams, streamId, { it.name }, { it.id }, { vm.setStreamId(it) }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))

            // A spinner stands in for the summary until the first result arrives.
            if (result == null) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                // Gives how many of the checked students have any issue, for example "12 of 340
                // students have something missing".
                Text(
                    "${result!!.students.size} of ${result!!.checked} students have something missing",
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
            }

            // The empty-state card needs a loaded result as well as no groups, so it never shows
            // alongside the spinner.
            if (result != null && groups.isEmpty()) {
                Card(Modifier.fillMaxWidth()) {
                    Text("No missing details found.", Modifier.padding(16.dp))
                }
            }

            // Each card's expanded flag starts collapsed and is remembered with the group title as
            // key, so the card resets to collapsed if the title at that position changes.
            groups.forEach { g ->
                var open by remember(g.title) { mutableStateOf(false) }
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(g.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            IconButton(onClick = { open = !open }) {
                                Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
                            }
                        }
                        if (open) {
                            Spacer(Modifier.height(4.dp))
                            // Each entry is printed through string interpolation, one bullet line
                            // per affected student.
                            g.entries.forEach { e ->
                                Text("• $e", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 1.dp))
                            }
                        }
                    }
                }
            }
            // The trailing space keeps the last card clear of the bottom edge when scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
