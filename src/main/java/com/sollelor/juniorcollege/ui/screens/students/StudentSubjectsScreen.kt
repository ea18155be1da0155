/*
 * Compose screen for assigning subjects to one student. It builds a StudentSubjectsViewModel from
 * the application's repositories and the given student id, then collects that model's state. From
 * state.subjects, grouped by category, it draws MIL radio buttons, a read-only list of compulsory
 * subjects and elective checkboxes. Each choice is passed back through vm.setMil or
 * vm.toggleElective, and the screen redraws from the new state. Save calls vm.save, and once
 * state.saved becomes true the screen removes itself from the back stack.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentSubjectsScreen(navController: NavController, studentId: Long) {
    val context = LocalContext.current
    // The application object must be a SollelorApp, because the cast throws ClassCastException
    // otherwise.
    val app = context.applicationContext as SollelorApp
    // viewModel returns the instance already held by the current ViewModelStoreOwner when one
    // exists. The initializer, and so the studentId it captures, is used only on the first
    // creation for that owner.
    val vm: StudentSubjectsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                StudentSubjectsViewModel(
                    app.studentRepository,
                    app.masterRepository,
                    app.examModuleRepository,
                    studentId
                )
            }
        }
    )
    // Every new state emitted by the view model recomposes this screen.
    val state by vm.state.collectAsState()

    // The effect is keyed on state.saved, so it restarts each time that flag changes. It pops only
    // on true, so the initial false does nothing and a successful save leaves the screen exactly
    // once.
    LaunchedEffect(state.saved) {
        if (state.saved) navController.popBackStack()
    }

    // Science students must pick exactly two electives; a MIL must be chosen when the stream offers one.
    val needElectives = state.stream == "SCIENCE"
    // If the stream has no MIL subjects this is true whatever milId holds. With two MIL subjects
    // and milId null it is false.
    val milOk = state.subjects.none { it.category == "MIL" } || state.milId != null
    // For COMMERCE this is always true. For SCIENCE, one or three ticked electives give false and
    // exactly two give true.
    val electivesOk = !needElectives || state.electiveIds.size == 2
    // This gates the Save button. A null stream or an empty subject list blocks saving even when
    // the two rule checks pass.
    val canSave = state.stream != null && state.subjects.isNotEmpty() && milOk && electivesOk

    Scaffold(
        topBar = {
            TopAppBar(
        colors = sollelorTopBarColors(),
                title = { Text("Assign Subjects") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { p ->
        Column(
            modifier = Modifier
                .padding(p)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // When no stream is set, only this message is drawn and the Save button is never
            // composed.
            if (state.stream == null) {
                Text(
                    "Set the student's Stream to Science or Commerce (Edit Student) before assigning subjects.",
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                Text(
                    "${state.stream}  •  6 subjects",
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))

                // The empty-list message appears, but the sections below are still laid out with
                // no rows. Save stays disabled because canSave needs a non-empty list.
                if (state.subjects.isEmpty()) {
                    Text(
                        "No subjects for this stream yet. Add them in Subjects first.",
                        color = MaterialTheme.colorScheme.error
                    )
                }

                if (state.subjects.any { it.category == "MIL" }) {
                    Text("MIL (choose one)", style = MaterialTheme.typography.titleSmall)
                    // The whole row is selectable and the RadioButton also calls setMil, so a tap
                    // on either the label or the button selects that MIL.
                    state.subjects.filter { it.category == "MIL" }.forEach { s ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = state.milId == s.id,
                                    onClick = { vm.setMil(s.id) }
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = state.milId == s.id,
                                onClick = { vm.setMil(s.id) }
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(s.name)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("Compulsory (always taken)", style = MaterialTheme.typography.titleSmall)
                // Compulsory subjects are shown as text only and no selection is stored for them
                // on this screen.
                state.subjects.filter { it.category == "COMPULSORY" }.forEach { s ->
                    Text("•  ${s.name}", modifier = Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodyMedium)
                }

                // For SCIENCE the heading shows even when no electives exist, which states the
                // rule while Save stays disabled. For other streams the section appears only when
                // electives are present.
                if (needElectives || state.subjects.any { it.category == "ELECTIVE" }) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        if (needElectives) "Electives (choose exactly two)" else "Electives",
                        style = MaterialTheme.typography.titleSmall
                    )
                    state.subjects.filter { it.category == "ELECTIVE" }.forEach { s ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the checkbox toggles a selection, since the row has no click
                            // handler. The screen sets no limit of two on ticking. It only keeps
                            // Save disabled until exactly two are chosen.
                            Checkbox(
                                checked = state.electiveIds.contains(s.id),
                                onCheckedChange = { vm.toggleElective(s.id) }
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(s.name)
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                // Saving does not navigate directly. Navigation happens through the LaunchedEffect
                // above once the view model sets saved.
                Button(
                    onClick = vm::save,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSave
                ) { Text("Save") }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
