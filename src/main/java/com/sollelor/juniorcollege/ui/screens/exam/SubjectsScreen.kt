/*
 * Shows the subject list and lets staff add, edit and delete subjects. Subjects and stream keys
 * come from a SubjectsViewModel built from the app's repositories and the user name. Subjects are
 * grouped under headings by their trimmed, upper-cased stream. One dialog serves both add and
 * edit, and deletion either deletes directly or opens a deletion request, depending on the admin
 * flag. View-model messages appear in a snackbar and are then cleared.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.AskDeleteDialog

/**
 * Order matters: the first entry is the default category for new subjects, and the chips are shown
 * in this order.
 */
private val CATEGORIES = listOf("MIL", "COMPULSORY", "ELECTIVE")

/**
 * Only the key "ALL" gets a friendly label; every other stream key is shown unchanged.
 */
fun streamLabel(key: String) = if (key == "ALL") "All streams" else key

/** The Subjects master screen: lists, adds, edits and deletes subjects. */
@Composable
fun SubjectsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The cast requires the application class to be SollelorApp; any other application class throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as SollelorApp
    // viewModel() keeps one instance per ViewModelStoreOwner, so the initializer runs only on
    // first creation, and a later userName does not reach an existing view model.
    val vm: SubjectsViewModel = viewModel(factory = viewModelFactory {
        initializer { SubjectsViewModel(app.examModuleRepository, app.masterRepository, app.auditRepository, userName) }
    })
    val subjects by vm.subjects.collectAsState()
    val streamKeys by vm.streamKeys.collectAsState()
    // Groups: the known stream keys plus every stream a subject was entered under.
    val groups = remember(streamKeys, subjects) {
        (streamKeys + subjects.map { it.stream.trim().uppercase() }).distinct()
    }
    // Holds the latest one-shot message from the view model, or null when there is none to show.
    val message by vm.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // These three states decide which dialog is open below; false or null means closed.
    var showAdd by remember { mutableStateOf(false) }
    var editTarget by remember { mutableStateOf<SubjectEntity?>(null) }
    var deleteTarget by remember { mutableStateOf<SubjectEntity?>(null) }

    // Keyed on the message, so each new value restarts the effect. showSnackbar suspends until the
    // snackbar goes, and clearMessage then resets it to null so the same text can show again
    // later.
    LaunchedEffect(message) {
        message?.let { snackbar.showSnackbar(it); vm.clearMessage() }
    }

    AppScaffold(
        navController, "Subjects", "subject_management", userName, onLogout,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = {
                    showAdd = true
                },
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("Add subject") },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The empty hint depends only on the subject list, not on how many streams exist.
            if (subjects.isEmpty()) {
                Text(
                    "No subjects yet — tap \"Add subject\".",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.outline,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Headings follow the order of groups: known stream keys first, then any extra
                    // streams in the order subjects first use them. Every subject's normalized
                    // stream is in groups and the keys are distinct, so each subject appears
                    // exactly once. For example, a stream typed as " x " is listed under "X".
                    groups.forEach { key ->
                        val group = subjects.filter { it.stream.trim().uppercase() == key }
                        // Streams with no subjects get no heading.
                        if (group.isNotEmpty()) {
                            item { Text(streamLabel(key), style = MaterialTheme.typography.titleSmall) }
                            // Subject ids are the item keys and must be unique across the whole
                            // list, because all groups share one LazyColumn. Heading items have no
                            // key.
                            items(group, key = { it.id }) { subject ->
                                Card(Modifier.fillMaxWidth()) {
                                    ListItem(
                                        headlineContent = { Text(subject.name) },
                                        supportingContent = { Text("${subject.category} · order ${subject.sortOrder}") },
                                        trailingContent = {
                                            Row {
                                                // Setting the target opens the edit dialog for this
                                                // row.
                                                IconButton(onClick = { editTarget = subject }) {
                                                    Icon(Icons.Default.Edit, "Edit")
                                                }
                                                // Setting the target opens the delete flow for this
                                                // row.
                                                IconButton(onClick = { deleteTarget = subject }) {
                                                    Icon(Icons.Default.Delete, "Delete")
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the list inside the Box, so the snackbar sits over the list's bottom
            // edge.
            SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }

    // streamKeys.first() needs at least one stream key and throws on an empty list. The default
    // sort order is one past the highest existing order: orders 1, 2 and 5 give 6, and no subjects
    // gives 1.
    if (showAdd) {
        SubjectDialog(
            title = "Add subject",
            initialName = "",
            initialStream = streamKeys.first(),
            streamKeys = streamKeys,
            initialCategory = CATEGORIES.first(),
            initialSortOrder = (subjects.maxOfOrNull { it.sortOrder } ?: 0) + 1,
            onDismiss = { showAdd = false },
            onSave = { name, stream, category, sortOrder ->
                vm.addSubject(name, stream, category, sortOrder)
                showAdd = false
            },
        )
    }

    // The subject's own normalized stream is added to the chip choices so it stays selected and
    // visible even if it is no longer a known stream key.
    editTarget?.let { subject ->
        SubjectDialog(
            title = "Edit subject",
            initialName = subject.name,
            initialStream = subject.stream,
            streamKeys = (streamKeys + subject.stream.trim().uppercase()).distinct(),
            initialCategory = subject.category,
            initialSortOrder = subject.sortOrder,
            onDismiss = { editTarget = null },
            onSave = { name, stream, category, sortOrder ->
                vm.updateSubject(subject, name, stream, category, sortOrder)
                editTarget = null
            },
        )
    }

    // Reads the admin flag from composition locals, so the dialog chosen follows whatever the
    // surrounding tree provides.
    deleteTarget?.let { subject ->
        val isAdmin = LocalIsAdmin.current
        // The request dialog receives the subject's remoteId, not its local id. Confirming only
        // closes this flow and deletes nothing locally.
        if (!isAdmin) {
            // Non-admins can only request a deletion.
            AskDeleteDialog(
                itemDescription = "Subject: ${subject.name} (${subject.stream})",
                entityType = "subjects",
                entityId = subject.remoteId,
                dependentType = "exams",
                onDismiss = { deleteTarget = null },
            )
        } else {
            // Deletion runs through the view model before the dialog closes. Dismissing or Cancel
            // leaves the subject untouched.
            AlertDialog(
                onDismissRequest = { deleteTarget = null },
                confirmButton = { TextButton(onClick = { vm.deleteSubject(subject); deleteTarget = null }) { Text("Delete") } },
                dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
                title = { Text("Delete subject?") },
                text = { Text("\"${subject.name}\" will be removed from every phone on the next sync. Students already carrying this subject keep their existing marks.") },
            )
        }
    }
}

/**
 * Each field is remembered once from its initial value with no keys. Changing the initial
 * arguments while the dialog stays shown does not reset the fields, but each fresh showing starts
 * from the current initial values.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SubjectDialog(
    title: String,
    initialName: String,
    initialStream: String,
    streamKeys: List<String>,
    initialCategory: String,
    initialSortOrder: Int,
    onDismiss: () -> Unit,
    onSave: (name: String, stream: String, category: String, sortOrder: Int) -> Unit,
) {
    // The name is passed to onSave exactly as typed, without trimming.
    var name by remember { mutableStateOf(initialName) }
    // Normalized the same way as the chip keys, so an edited subject stored as "arts " preselects
    // the "ARTS" chip.
    var stream by remember { mutableStateOf(initialStream.trim().uppercase()) }
    var category by remember { mutableStateOf(initialCategory) }
    // Held as text for the field. On save, toIntOrNull ?: 0 maps an empty field to 0, and a digit
    // string too large for Int, such as "99999999999", also to 0.
    var sortOrder by remember { mutableStateOf(initialSortOrder.toString()) }
    // Save stays disabled while the name is blank, so whitespace-only names never reach onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(name, stream, category, sortOrder.toIntOrNull() ?: 0) },
                enabled = name.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Subject name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                Text("Stream", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
                // A FlowRow wraps the chips onto new lines, since the number of streams varies.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    streamKeys.forEach { s ->
                        FilterChip(selected = stream == s, onClick = { stream = s }, label = { Text(streamLabel(s)) })
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Category", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
                // Three fixed categories fit in a plain Row.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    CATEGORIES.forEach { c -> FilterChip(selected = category == c, onClick = { category = c }, label = { Text(c) }) }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = sortOrder,
                    onValueChange = { sortOrder = it.filter { ch -> ch.isDigit() } },
                    label = { Text("Sort order") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
