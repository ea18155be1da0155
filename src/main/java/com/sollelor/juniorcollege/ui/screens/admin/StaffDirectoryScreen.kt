/*
 * Shows the staff list from StaffDirectoryViewModel, with an add/edit form dialog and a delete
 * confirmation layered over it. Three pieces of screen state drive the dialogs: editing holds the
 * record being edited (null when adding), showForm opens the form, and askStaff opens the delete
 * prompt. The admin flag from LocalIsAdmin decides whether father's name and address count as
 * missing, whether those fields appear in the form, and whether the experience certificate button
 * is offered. Above the cards, staff with blank fields are collected into a reminder card so they
 * can be completed through Edit.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Launch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.AskDeleteDialog
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard

/**
 * The floating add button sets editing to null before setting showForm, so the form opens blank
 * rather than showing the last person edited.
 */
@Composable
fun StaffDirectoryScreen(
    navController: NavController,
    userName: String,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory builds the view model from the application's staff and master repositories, so
    // the cast to SollelorApp above must hold. viewModel() returns the same instance on later
    // recompositions instead of calling the initializer again.
    val vm: StaffDirectoryViewModel = viewModel(
        factory = viewModelFactory { initializer { StaffDirectoryViewModel(app.staffRepository, app.masterRepository) } }
    )
    // Both flows are collected as Compose state, so the list and the class checkboxes recompose
    // whenever the view model emits new values.
    val staff by vm.staff.collectAsState()
    val classOptions by vm.classOptions.collectAsState()
    var editing by remember { mutableStateOf<StaffEntity?>(null) }
    var showForm by remember { mutableStateOf(false) }
    var askStaff by remember { mutableStateOf<StaffEntity?>(null) }
    // Read once per composition and reused for the reminder rules, the form's personal fields and
    // the certificate button.
    val isAdmin = LocalIsAdmin.current

    // The delete prompt is shown only while askStaff is non-null. Its callback clears askStaff,
    // which removes the prompt on the next recomposition.
    askStaff?.let { m ->
        AskDeleteDialog("Staff: ${m.staffName}", "staff", m.remoteId, "staff") { askStaff = null }
    }

    // The form stays in composition only while showForm is true, so each opening seeds its fields
    // afresh from editing. On save, the record being edited and the eleven values are passed
    // straight on in onSave's order, and the form closes without waiting for the save.
    if (showForm) {
        StaffFormDialog(
            existing = editing,
            classOptions = classOptions,
            isAdmin = isAdmin,
            onDismiss = { showForm = false },
            onSave = { name, designation, phone, subjects, doj, active, classes, login, dob, father, address ->
                vm.save(editing, name, designation, phone, subjects, doj, active, classes, login, dob, father, address)
                showForm = false
            }
        )
    }

    AppScaffold(
        navController = navController,
        title = "Staff Directory",
        currentRoute = "staff_directory",
        userName = userName,
        onLogout = onLogout,
        floatingActionButton = {
            FloatingActionButton(onClick = { editing = null; showForm = true }) {
                Icon(Icons.Default.Add, "Add staff")
            }
        }
    ) { padding ->
        if (staff.isEmpty()) {
            // The reminder card is built only in the non-empty branch, so an empty directory shows
            // just this message.
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyState("No staff added yet — tap + to add one.")
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Staff whose profiles still have blank fields.
                val gaps = staff.mapNotNull { m ->
                    val need = buildList {
                        // Each blank field adds a readable label for that person. For example, a
                        // non-admin viewing someone with blank dob and phone but every other field
                        // filled gets ["date of birth (for the birthday card)", "phone"].
                        if (m.dob.isBlank()) add("date of birth (for the birthday card)")
                        if (m.phone.isBlank()) add("phone")
                        if (m.dateOfJoining.isBlank()) add("date of joining (for experience)")
                        if (m.classesTaught.isBlank()) add("classes taught")
                        // Father's name and address count as missing only for admins, matching the
                        // form, which shows those two fields only to admins.
                        if (isAdmin) {
                            if (m.fatherName.isBlank()) add("father's name")
                            if (m.address.isBlank()) add("address")
                        }
                    }
                    // People with nothing missing are dropped by mapNotNull, so gaps is empty once
                    // every profile is complete.
                    if (need.isEmpty()) null else m to need
                }
                if (gaps.isNotEmpty()) {
                    // Placed as the first lazy item, so the card scrolls away with the list
                    // instead of staying pinned.
                    item { StaffDetailsCard(gaps) }
                }

                // Keying on id lets Compose keep each card's state with the right person when the
                // list reorders or changes.
                items(staff, key = { it.id }) { m ->
                    SectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(m.staffName, fontWeight = FontWeight.SemiBold)
                                if (m.designation.isNotBlank()) {
                                    Text(m.designation, style = MaterialTheme.typography.bodySmall)
                                }
                                if (m.subjects.isNotBlank()) Text("Teaches: ${m.subjects}", style = MaterialTheme.typography.bodySmall)
                                if (m.classesTaught.isNotBlank()) Text("Classes: ${m.classesTaught}", style = MaterialTheme.typography.bodySmall)
                                if (m.phone.isNotBlank()) Text("Phone: ${m.phone}", style = MaterialTheme.typography.bodySmall)
                                if (m.hasLogin()) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Default.Launch, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.secondary)
                                        Spacer(Modifier.width(4.dp))
                                        Text("Has app login", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                                    }
                                }
                                if (!m.isActive) Text("(Inactive)", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            }
                            // The certificate action appears only for admins and only once a date
                            // of birth is set. The reminder card's wording also ties date of birth
                            // to the certificate.
                            if (isAdmin && m.dob.isNotBlank()) {
                                TextButton(onClick = {
                                    StaffLetters.openExperienceCertificate(context, m)
                                }) {
                                    Icon(Icons.Default.Description, null)
                                    Text("Experience certificate")
                                }
                            }
                            // editing must be set in the same click as showForm, because the form
                            // reads editing when it first composes.
                            IconButton(onClick = { editing = m; showForm = true }) {
                                Icon(Icons.Default.Edit, "Edit")
                            }
                            // Deleting only records the person here; the confirmation dialog above
                            // does the rest.
                            IconButton(onClick = { askStaff = m }) {
                                Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Gentle, expandable reminder listing staff profiles with blank fields that letters/check-in need. */
@Composable
fun StaffDetailsCard(gaps: List<Pair<StaffEntity, List<String>>>) {
    // The list starts collapsed. This flag uses plain remember, so it is not kept across
    // configuration changes.
    var open by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Staff details to complete: ${gaps.size}", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { open = !open }) { Text(if (open) "Hide" else "Show") }
            }
            Text(
                "Needed for staff letters and Check in. Tap Edit on each person below.",
                style = MaterialTheme.typography.bodySmall
            )
            if (open) {
                // One line per person, with their missing labels joined by commas, for example "•
                // Asha: phone, classes taught".
                gaps.forEach { (m, what) ->
                    Text("• ${m.staffName}: ${what.joinToString(", ")}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

/**
 * Add/edit form whose fields are seeded from existing, or left empty for a new person. Save hands
 * the values to onSave positionally as name, designation, phone, subjects, date of joining,
 * active, comma-joined classes, login, date of birth, father's name and address.
 */
@Composable
fun StaffFormDialog(
    existing: StaffEntity?,
    classOptions: List<String>,
    isAdmin: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, Boolean, String, String, String, String, String) -> Unit
) {
    // The ticked classes are seeded once from the existing record's class list when the dialog
    // enters composition. Unlike the text fields, this list is not keyed on the record id and not
    // saveable.
    val picked = remember { mutableStateListOf<String>().apply { addAll(existing?.classList() ?: emptyList()) } }
    // rememberSaveable keyed by existing?.id keeps typed text across configuration changes. It
    // starts over from the record's values whenever the id changes.
    var name by rememberSaveable(existing?.id) { mutableStateOf(existing?.staffName ?: "") }
    var designation by rememberSaveable(existing?.id) { mutableStateOf(existing?.designation ?: "") }
    var phone by rememberSaveable(existing?.id) { mutableStateOf(existing?.phone ?: "") }
    var subjects by rememberSaveable(existing?.id) { mutableStateOf(existing?.subjects ?: "") }
    var doj by rememberSaveable(existing?.id) { mutableStateOf(existing?.dateOfJoining ?: "") }
    var dob by rememberSaveable(existing?.id) { mutableStateOf(existing?.dob ?: "") }
    // A new person defaults to active; an existing one starts from isActive().
    var active by remember { mutableStateOf(existing?.isActive ?: true) }
    var login by rememberSaveable(existing?.id) { mutableStateOf(existing?.login ?: "") }
    var fatherName by rememberSaveable(existing?.id) { mutableStateOf(existing?.fatherName ?: "") }
    var address by rememberSaveable(existing?.id) { mutableStateOf(existing?.address ?: "") }

    // Save is enabled only when the name is non-blank, and every other field may be empty. On
    // save, ticked classes are ordered by their position in classOptions, with unknown ones last
    // and sorted by name. Example: options [XI-A, XI-B, XII-A] with picked [Old, XII-A, XI-A]
    // gives indexes XI-A 0, XII-A 2 and Old MAX_VALUE, so it saves "XI-A,XII-A,Old". If an option
    // appears twice, associate keeps its last index.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    // Chosen classes in the order of the class options, unknown ones last.
                    val order = classOptions.withIndex().associate { it.value to it.index }
                    val classes = picked.sortedWith(compareBy({ order[it] ?: Int.MAX_VALUE }, { it }))
                    onSave(name, designation, phone, subjects, doj, active, classes.joinToString(","), login, dob, fatherName, address)
                }
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (existing == null) "Add staff" else "Edit staff") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Full name *") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = designation, onValueChange = { designation = it }, label = { Text("Designation (e.g. HOD, English Dept)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = subjects, onValueChange = { subjects = it }, label = { Text("Subjects taught (e.g. English, Literature)") }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))

                // Classes taught (checkbox list).
                Text("Classes taught", fontWeight = FontWeight.SemiBold)
                // Classes already ticked but absent from classOptions are appended to the checkbox
                // list, so they stay visible and can be unticked.
                val extra = picked.filter { it !in classOptions }
                (classOptions + extra).forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A box is only checked when it is absent from picked and only unchecked
                        // when present, so these clicks add no duplicates. Unchecking removes the
                        // first match.
                        Checkbox(checked = picked.contains(c), onCheckedChange = { if (it) picked.add(c) else picked.remove(c) })
                        Text(c, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(Modifier.height(8.dp))

                // Both dates are kept as the strings DateField hands back and are saved unchanged.
                DateField("Date of joining", doj, { doj = it }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                DateField("Date of birth (for the birthday card and experience certificate)", dob, { dob = it }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Personal details — admin only.
                if (isAdmin) {
                    // For non-admins these fields are hidden but still hold the record's existing
                    // values, which Save passes on unchanged.
                    OutlinedTextField(value = fatherName, onValueChange = { fatherName = it }, label = { Text("Father's / husband's name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                    Spacer(Modifier.height(8.dp))
                }
                // The login is saved as typed; per the hint, blank means this person has no app
                // access.
                OutlinedTextField(
                    value = login, onValueChange = { login = it },
                    label = { Text("App login (email/username, optional)") },
                    supportingText = { Text("leave blank if no app access") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unticking marks the person inactive, and the list then shows them as
                    // "(Inactive)".
                    Checkbox(checked = active, onCheckedChange = { active = it })
                    Text("Currently working here")
                }
            }
        }
    )
}
