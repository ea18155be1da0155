/*
 * Master Settings: the college's details, then one card per master list (academic years,
 * courses, streams, classes, batches, sections) with its rows, an add field, and rename and
 * delete buttons. The work and its checks are MasterSettingsViewModel's; its message is shown
 * above the cards.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.SectionCard

/** Master settings, a drawer screen. */
@Composable
fun MasterSettingsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // The factory runs only when no view model exists yet for this owner, so the same instance and
    // its lists survive recomposition and configuration changes.
    val vm: MasterSettingsViewModel = viewModel(
        factory = viewModelFactory { initializer { MasterSettingsViewModel(app.masterRepository, app.syncRepository) } }
    )
    val lists by vm.lists.collectAsState()
    val college by vm.college.collectAsState()
    val message by vm.message.collectAsState()
    // The kind and row being renamed; non-null shows the rename dialog, and every way out of it
    // sets it back to null.
    var renaming by remember { mutableStateOf<Pair<MasterKind, MasterItem>?>(null) }

    renaming?.let { (kind, item) ->
        var name by remember(item) { mutableStateOf(item.name) }
        // Confirm passes the typed name unchecked; the view model trims it, refuses a blank or
        // duplicate name and reports through message, and the dialog closes whichever happens.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rename ${item.name}") },
            text = { OutlinedTextField(name, { name = it }, label = { Text("New name") }, singleLine = true) },
            confirmButton = { TextButton(onClick = { vm.rename(kind, item.id, name); renaming = null }) { Text("Rename") } },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
        )
    }

    AppScaffold(navController, "Master Settings", "master_settings", userName, onLogout) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Above the list, so the outcome shows wherever the list is scrolled.
            message?.let { m -> Text(m, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold) }
            // weight(1f) gives the list the height left under the message, so the message stays
            // fixed while the cards scroll.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The college details card is the first item, so it scrolls with the master lists.
                item {
                    // Keyed on the saved row, so the fields show it once it has loaded.
                    var name by remember(college) { mutableStateOf(college?.name.orEmpty()) }
                    // Like name, reset whenever college emits, so after a save the stored, trimmed
                    // values replace what was typed.
                    var address by remember(college) { mutableStateOf(college?.address.orEmpty()) }
                    var phone by remember(college) { mutableStateOf(college?.phone.orEmpty()) }
                    var email by remember(college) { mutableStateOf(college?.email.orEmpty()) }
                    SectionCard("College details") {
                        OutlinedTextField(name, { name = it }, label = { Text("College name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                        OutlinedTextField(address, { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                        OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                        // The view model refuses a blank name with "Enter the college name"; the
                        // other fields may be empty.
                        Button(onClick = { vm.saveCollege(name, address, phone, email) }) { Text("Save details") }
                    }
                }
                // One card per MasterKind in declaration order, keyed on the enum name so each
                // card keeps its own typed text.
                items(MasterKind.entries, key = { it.name }) { kind ->
                    var newName by remember { mutableStateOf("") }
                    // Used only by the stream card; left null, the view model falls back to the
                    // first course in the list, or asks for a course when none exists.
                    var courseId by remember { mutableStateOf<Long?>(null) }
                    SectionCard(kind.title) {
                        // lists starts as an empty map, so each card shows no rows until the data
                        // has loaded.
                        lists[kind].orEmpty().forEach { item ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(item.name, Modifier.weight(1f))
                                // Every kind can be renamed; the dialog above handles it.
                                IconButton(onClick = { renaming = kind to item }) { Icon(Icons.Default.Edit, "Rename ${item.name}") }
                                // Only years, courses, classes and sections get a delete button;
                                // the view model also ignores delete for the other kinds.
                                if (vm.canDelete(kind)) {
                                    // Runs with no confirmation; the view model checks whether the
                                    // row is still in use and reports the refusal or the deletion
                                    // through message.
                                    IconButton(onClick = { vm.delete(kind, item.id, item.name) }) {
                                        Icon(Icons.Default.Delete, "Delete ${item.name}", tint = MaterialTheme.colorScheme.error)
                                    }
                                }
                            }
                        }
                        if (kind == MasterKind.STREAM) {
                            // Options are the course list, shown by name and chosen by id; the
                            // choice is kept after an add, so the next stream goes under the same
                            // course.
                            LabeledDropdown("Course of the new stream", lists[MasterKind.COURSE].orEmpty(), courseId, { it.name }, { it.id }, { courseId = it }, Modifier.fillMaxWidth())
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // kind.one gives the singular label, for example "New batch".
                            OutlinedTextField(newName, { newName = it }, label = { Text("New ${kind.one}") }, modifier = Modifier.weight(1f), singleLine = true)
                            // newName is cleared at once, before the view model's launched check,
                            // so a refused name has to be typed again.
                            TextButton(onClick = { vm.add(kind, newName, courseId); newName = "" }) { Text("Add ${kind.one}") }
                        }
                    }
                }
            }
        }
    }
}
