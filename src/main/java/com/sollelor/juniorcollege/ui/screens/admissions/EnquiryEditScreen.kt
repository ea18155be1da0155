/*
 * Adds or edits one admissions enquiry (sub screen): the student's and parent's details, class and
 * stream, source, stage, follow-up, token, SAMS number, phase and result, and a note for the log.
 * Save closes; "Save and fill admission form" opens the form; Documents ticks the hand-in
 * checklist; Enrol makes the student record (EnquiryMigration); Delete removes the enquiry (staff
 * ask an administrator instead).
 */
package com.sollelor.juniorcollege.ui.screens.admissions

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquirySource
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AskDeleteDialog
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.AdmissionDocs
import com.sollelor.juniorcollege.util.AdmissionFormSpec
import com.sollelor.juniorcollege.util.Phone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Adds (id 0) or edits the enquiry [enquiryId]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnquiryEditScreen(navController: NavController, enquiryId: Long, userName: String) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // An id of 0 means a new enquiry; the Documents, Enrol, Delete and "Save and fill admission
    // form" actions below are offered only for an existing one.
    val isNew = enquiryId == 0L
    // A new enquiry starts with today's enquiry date, so its admission session can be worked out
    // from that date. An existing one starts as null until the load below fills it in.
    val loaded = remember {
        mutableStateOf(if (isNew) EnquiryEntity(enquiryDate = EnquiryRepository.today()) else null)
    }
    // Keyed on the id, so the stored enquiry is read again only when the id changes. A new enquiry
    // skips the read and keeps the blank entity.
    LaunchedEffect(enquiryId) { if (!isNew) loaded.value = app.enquiryRepository.get(enquiryId) }
    val back: () -> Unit = { navController.popBackStack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isNew) "New enquiry" else "Edit enquiry") },
                navigationIcon = { IconButton(onClick = back) { Text("← Back") } },
                colors = sollelorTopBarColors(),
            )
        },
    ) { padding ->
        val initial = loaded.value
        // While the state is null, whether the read is still running or returned null, the
        // not-found text is shown instead of the form.
        if (initial == null) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Enquiry not found", color = MaterialTheme.colorScheme.outline)
            }
        } else {
            // The body is composed only once a non-null enquiry exists, so its remembered fields
            // are seeded from real data and not from an empty placeholder.
            EnquiryEditBody(Modifier.padding(padding), navController, initial, isNew, userName, back)
        }
    }
}

/** The form of [initial], seeded once, and its actions. */
@Composable
private fun EnquiryEditBody(
    modifier: Modifier,
    navController: NavController,
    initial: EnquiryEntity,
    isNew: Boolean,
    userName: String,
    back: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val isAdmin = LocalIsAdmin.current
    val scope = rememberCoroutineScope()
    // Both lists start empty, so the Class and Stream dropdowns have no choices until the first
    // values arrive from the database.
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    val streams by app.masterRepository.allStreams().collectAsState(initial = emptyList())

    // Every text field lives in this one observable map, keyed as in fieldsOf. Editing a key
    // recomposes only what reads that key, and built() reads the same keys back.
    val f = remember { mutableStateMapOf<String, String>().apply { putAll(fieldsOf(initial)) } }
    // Class, stream and hostel are not text, so they are kept in their own states rather than in
    // the map.
    val classId = remember { mutableStateOf(initial.classId) }
    val streamId = remember { mutableStateOf(initial.streamId) }
    val hostel = remember { mutableStateOf(initial.needsHostel) }
    val newNote = remember { mutableStateOf("") }
    // Holds scanned form answers as JSON object text. While it is blank, enquiryFormWithScan
    // returns the stored form JSON as it is.
    val scanExtras = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Set before any save starts and passed to the save helpers. It disables Save and "Save and
    // fill admission form" so a second tap cannot start another save while one is running.
    val busy = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showDocs = remember { ShowDocsState() }
    val showConvert = remember { mutableStateOf(false) }
    // Holds the entity that was built when Enrol was tapped. The dialog then enrols the form
    // exactly as it stood at that moment.
    val toEnrol = remember { mutableStateOf(initial) }
    // The form JSON that the Documents dialog updates. built() copies it into formJson, so a later
    // Save keeps the document ticks instead of writing back the JSON that was first loaded.
    val docsJson = remember { mutableStateOf(initial.formJson) }

    /** The enquiry as typed, or null (with the reason shown) when it cannot be saved. */
    fun built(): EnquiryEntity? {
        val name = f["studentName"].orEmpty().trim()
        val mobile = f["mobile"].orEmpty().trim()
        // The rules are checked in order and only the first failure is shown. For example, a blank
        // name with a token of "12.5" shows only the name message. An empty string means the form
        // passed.
        error.value = when {
            name.isBlank() -> "Enter the student's name"
            // A blank mobile is allowed; a filled one must have exactly 10 characters after
            // Phone.tidy.
            mobile.isNotBlank() && Phone.tidy(mobile).length != 10 -> "The mobile number must have 10 digits"
            // A blank token amount passes this check and is saved as 0. Text such as "12.5" fails
            // because toIntOrNull gives null for it.
            f["tokenAmount"].orEmpty().isNotBlank() && f["tokenAmount"]!!.trim().toIntOrNull() == null -> "The token amount must be a whole number"
            else -> ""
        }
        // Returning null tells each caller to do nothing more; the message set above is already on
        // screen.
        if (error.value.isNotEmpty()) return null
        fun v(k: String) = f[k].orEmpty().trim()
        // Copying from the loaded entity keeps every column the form does not edit, such as id,
        // notes and the admission stamp. Blank gender and stage fall back to MALE and NEW. A blank
        // or non-numeric phase becomes 0, because phase has no check above.
        return initial.copy(
            studentName = name, fatherName = v("fatherName"), mobile = Phone.tidy(mobile).ifBlank { mobile },
            mobile2 = v("mobile2"), address = v("address"), gender = v("gender").ifBlank { "MALE" },
            category = v("category"), source = v("source"), status = v("status").ifBlank { EnquiryStatus.NEW },
            classId = classId.value, streamId = streamId.value, needsHostel = hostel.value,
            followUpDate = v("followUpDate"), enquiryDate = v("enquiryDate"),
            tokenAmount = v("tokenAmount").toIntOrNull() ?: 0, samsRef = v("samsRef"),
            phase = v("phase").toIntOrNull() ?: 0, govtResult = v("govtResult"),
            leavingReason = v("leavingReason"), enrolledDate = v("enrolledDate"),
            formJson = docsJson.value,
        )
    }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Only an existing enquiry has an id worth showing as a code, for example "ENQ-0007".
        if (!isNew) Text(enquiryCode(initial), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        TextBox(f, "studentName", "Student's name")
        TextBox(f, "fatherName", "Father's / guardian's name")
        TextBox(f, "mobile", "Mobile", KeyboardType.Phone)
        TextBox(f, "mobile2", "Second mobile", KeyboardType.Phone)
        TextBox(f, "address", "Address")
        Text("Gender", style = MaterialTheme.typography.labelLarge)
        // A chip is selected when its key equals the stored gender. A blank gender selects no
        // chip, but built() still saves it as MALE.
        ChipRow(listOf("MALE" to "Male", "FEMALE" to "Female", "OTHER" to "Other"), { it == f["gender"] }, { f["gender"] = it })
        TextBox(f, "category", "Category")
        LabeledDropdown("Class", classes, classId.value, { it.name }, { it.id }, { classId.value = it }, Modifier.fillMaxWidth())
        LabeledDropdown("Stream", streams, streamId.value, { it.name }, { it.id }, { streamId.value = it }, Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Needs hostel", Modifier.weight(1f))
            Switch(checked = hostel.value, onCheckedChange = { hostel.value = it })
        }
        // A blank stored source is passed in as null, which shows "Not known". Picking that item
        // writes "" back into the map.
        ExposedDropdown(
            "Source",
            listOf(EnquirySource.WALK_IN, EnquirySource.PHONE, EnquirySource.REFERRAL, EnquirySource.SOCIAL_MEDIA,
                EnquirySource.NEWSPAPER, EnquirySource.WEBSITE, EnquirySource.OTHER).map { it to EnquirySource.label(it) },
            f["source"]?.ifBlank { null }, { f["source"] = it.orEmpty() }, Modifier.fillMaxWidth(), nullLabel = "Not known", nullItem = "",
        )
        // The stage is shown normalized, and a null pick falls back to NEW, so the stored stage is
        // never blank.
        ExposedDropdown(
            "Stage", EnquiryStatus.ALL.map { it to EnquiryStatus.label(it) },
            EnquiryStatus.normalize(f["status"].orEmpty()), { f["status"] = it ?: EnquiryStatus.NEW }, Modifier.fillMaxWidth(),
        )
        DateField(label = "Enquiry date", value = f["enquiryDate"].orEmpty(), onChange = { f["enquiryDate"] = it }, modifier = Modifier.fillMaxWidth())
        DateField(label = "Follow up on", value = f["followUpDate"].orEmpty(), onChange = { f["followUpDate"] = it }, modifier = Modifier.fillMaxWidth())
        TextBox(f, "tokenAmount", "Token amount (₹)", KeyboardType.Number)
        TextBox(f, "samsRef", "SAMS application number")
        TextBox(f, "phase", "SAMS phase", KeyboardType.Number)
        // Works like Source: a blank value shows "Not out yet", and picking that item stores "".
        ExposedDropdown(
            "Government result", listOf("SELECTED" to "Selected", "NOT_SELECTED" to "Not selected"),
            f["govtResult"]?.ifBlank { null }, { f["govtResult"] = it.orEmpty() }, Modifier.fillMaxWidth(), nullLabel = "Not out yet", nullItem = "",
        )
        // Reads the stage as typed, so the field appears as soon as Enrolled is picked. A date
        // typed earlier stays in the map and is saved even if the stage is changed away again.
        if (EnquiryStatus.normalize(f["status"].orEmpty()) == EnquiryStatus.ENROLLED) {
            DateField(label = "Enrolled on", value = f["enrolledDate"].orEmpty(), onChange = { f["enrolledDate"] = it }, modifier = Modifier.fillMaxWidth())
        }
        // Like the enrolled date, the leaving reason shows only for the typed stage Left but is
        // saved whatever the stage is.
        if (EnquiryStatus.normalize(f["status"].orEmpty()) == EnquiryStatus.LEFT) TextBox(f, "leavingReason", "Why the student left")
        // The new note is kept outside the entity; on save, enquiryFormOnLatest appends it to the
        // log under the user's name.
        OutlinedTextField(newNote.value, { newNote.value = it }, Modifier.fillMaxWidth(), label = { Text("Add a note") })
        // Shows the log as it was loaded. Lines added on save or noted elsewhere are not shown
        // here until the screen is opened again.
        if (initial.notes.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("Notes", fontWeight = FontWeight.SemiBold)
            Text(initial.notes, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        // The admission stamp comes from the loaded enquiry; the form has no field that changes
        // it.
        if (initial.admittedAdmissionNo.isNotBlank()) {
            Text("Migrated to students — admission no ${initial.admittedAdmissionNo}", color = MaterialTheme.colorScheme.primary)
        }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))

        Spacer(Modifier.height(12.dp))
        // If validation fails, built() returns null and nothing is saved. Otherwise busy is set
        // before the coroutine starts, so the button is disabled right away.
        Button(
            onClick = {
                val toSave = built() ?: return@Button
                busy.value = true
                // The save may resume off the main thread; leaving the screen belongs on it.
                scope.launch { saveEnquiryAndClose(isNew, app, toSave, { scope.launch(Dispatchers.Main) { back() } }, userName, initial, newNote, scanExtras, error, busy) }
            },
            enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
        ) { Text("Save") }
        if (!isNew) {
            OutlinedButton(
                onClick = {
                    val toSave = built() ?: return@OutlinedButton
                    busy.value = true
                    scope.launch {
                        // After saving, this navigates to the admission form route with an id, the
                        // same route a list card opens.
                        saveEnquiryAndOpen(app, toSave, { navController.navigate("admission_form/$it") }, userName, initial, newNote, scanExtras, error, busy)
                    }
                },
                enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
            ) { Text("Save and fill admission form") }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { showDocs.value = true }, modifier = Modifier.weight(1f)) { Text("Documents") }
                // Decided from the loaded enquiry, not the typed stage. So the button stays while
                // the form says Left until that stage is saved and the screen is opened again.
                if (initial.admittedAdmissionNo.isBlank() && EnquiryStatus.normalize(initial.status) != EnquiryStatus.LEFT) {
                    // Validation runs first; if it fails, the dialog stays closed and the error
                    // shows under the form.
                    OutlinedButton(onClick = { built()?.let { toEnrol.value = it; showConvert.value = true } }, modifier = Modifier.weight(1f)) { Text("Enrol student") }
                }
            }
            TextButton(onClick = { showDelete.value = true }) { Text("Delete enquiry", color = MaterialTheme.colorScheme.error) }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Administrators delete directly. Other users get AskDeleteDialog, which is passed the
    // enquiry's remote id.
    if (showDelete.value) {
        if (isAdmin) {
            AlertDialog(
                onDismissRequest = { showDelete.value = false },
                title = { Text("Delete this enquiry?") },
                text = { Text(initial.studentName) },
                confirmButton = { TextButton(onClick = { scope.launch { deleteEnquiry(app, initial, back, showDelete) } }) { Text("Delete") } },
                dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text("Cancel") } },
            )
        } else {
            AskDeleteDialog("Enquiry: ${initial.studentName}", "enquiries", initial.remoteId, "enquiries") { showDelete.value = false }
        }
    }
    // The dialog writes its saved picks into docsJson, the same state that built() reads.
    if (showDocs.value) DocsDialog(app, initial, userName, docsJson, showDocs)
    if (showConvert.value) {
        // The dialog shares busy and error with the form, so a failed enrolment's message also
        // appears under the form.
        EnrolDialog(app, toEnrol.value, userName, back, initial, newNote, scanExtras, showConvert, busy, error, streams)
    }
}

/** The enquiry's editable columns as text by key. */
private fun fieldsOf(e: EnquiryEntity): Map<String, String> = mapOf(
    "studentName" to e.studentName, "fatherName" to e.fatherName, "mobile" to e.mobile, "mobile2" to e.mobile2,
    "address" to e.address, "gender" to e.gender, "category" to e.category, "source" to e.source,
    "status" to EnquiryStatus.normalize(e.status), "followUpDate" to e.followUpDate, "enquiryDate" to e.enquiryDate,
    "tokenAmount" to if (e.tokenAmount > 0) e.tokenAmount.toString() else "", "samsRef" to e.samsRef,
    "phase" to if (e.phase > 0) e.phase.toString() else "", "govtResult" to e.govtResult,
    "leavingReason" to e.leavingReason, "enrolledDate" to e.enrolledDate,
)

/** A one-line text field bound to [key] of [f]. */
@Composable
private fun TextBox(f: MutableMap<String, String>, key: String, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = f[key].orEmpty(), onValueChange = { f[key] = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

/** The document hand-in checklist: tick what was handed in, then save the picks. */
@Composable
private fun DocsDialog(
    app: SollelorApp,
    initial: EnquiryEntity,
    userName: String,
    docsJson: MutableState<String>,
    showDocs: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    // Parsed once when the dialog opens. Ticks saved while it is open go into docsJson but not
    // into this snapshot.
    val answers = remember { AdmissionFormSpec.parse(docsJson.value) }
    // Documents with a blank label are left out of the checklist.
    val docs = remember { AdmissionDocs.list().filter { it.label.isNotBlank() } }
    // The state of each document at opening. It is passed to the save together with the current
    // picks.
    val opened = remember { docs.associate { it.key to AdmissionDocs.state(answers, it.key) } }
    // Starts as a copy of the opening states, so untouched documents keep whatever value they had.
    val picks = remember { mutableStateMapOf<String, String>().apply { putAll(opened) } }
    AlertDialog(
        onDismissRequest = { showDocs.value = false },
        title = { Text("Documents handed in") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                docs.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any non-blank value counts as ticked. Ticking stores "Y" and unticking
                        // stores "", so a document that had other text keeps that text only while
                        // it is left untouched.
                        Checkbox(checked = picks[d.key].orEmpty().isNotBlank(), onCheckedChange = { picks[d.key] = if (it) "Y" else "" })
                        Text(d.label)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { applyAdmissionDocsPicks(app, initial, picks.toMap(), userName, opened, docsJson, showDocs) } }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { showDocs.value = false }) { Text("Cancel") } },
    )
}

/** Asks the admission and roll numbers, then makes the student from the enquiry. */
@Composable
private fun EnrolDialog(
    app: SollelorApp,
    built: EnquiryEntity,
    userName: String,
    onDone: () -> Unit,
    initial: EnquiryEntity,
    newNote: MutableState<String>,
    scanExtras: MutableState<String>,
    showConvert: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    streams: List<com.sollelor.juniorcollege.data.local.entity.StreamEntity>,
) {
    val scope = rememberCoroutineScope()
    // Both numbers start blank each time the dialog is opened.
    val admissionNo = remember { mutableStateOf("") }
    val rollNo = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { showConvert.value = false },
        title = { Text("Enrol ${built.studentName}") },
        text = {
            Column {
                OutlinedTextField(admissionNo.value, { admissionNo.value = it }, label = { Text("Admission number") }, singleLine = true)
                OutlinedTextField(rollNo.value, { rollNo.value = it }, label = { Text("Roll number (optional)") }, singleLine = true)
                // Shows the shared error, which the migration fills through its message callback.
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                enabled = admissionNo.value.isNotBlank() && !busy.value,
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch {
                        // The student is made from the built enquiry with its stage set to
                        // Enrolled whatever was typed, and today's date is passed along.
                        EnquiryMigration(
                            app, built.copy(status = EnquiryStatus.ENROLLED), { error.value = it }, admissionNo.value, rollNo.value,
                            // The student's writes may resume off the main thread; leaving the screen belongs on it.
                            streams, userName, { scope.launch(Dispatchers.Main) { onDone() } }, initial, newNote,
                            EnquiryRepository.today(), scanExtras, showConvert, busy,
                        ).run()
                    }
                },
            ) { Text("Enrol") }
        },
        dismissButton = { TextButton(onClick = { showConvert.value = false }) { Text("Cancel") } },
    )
}
