/*
 * Shows the students due to return documents, plus current students, as a filterable list with
 * each student's unsettled handover documents, and records when documents are given back. The
 * screen gathers students, document records, handover rows, batches and document loans from
 * observed flows, then derives every card from them on each recomposition through Handover.state.
 * Tapping a card opens EditDialog for one student; the bulk button opens GiveManyDialog for
 * everyone currently shown. Both dialogs pass finished rows back to the screen, which writes them
 * on a coroutine through saveHandover or saveGiveMany, so the flows then refresh the list.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.dao.DocumentLoanDao
import com.sollelor.juniorcollege.data.local.dao.HandoverDao
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.util.Handover
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Display names per status; the Status dropdown lists these entries in this order, and cards only
 * show the label for statuses in Handover.STATUSES.
 */
internal val STATUS_LABEL = mapOf(
    StudentStatus.PASSED_OUT to "Passed Out",
    StudentStatus.EX_REGULAR to "Ex-Regular",
    StudentStatus.DISCONTINUED to "Discontinued",
    StudentStatus.ACTIVE to "Current",
)

/**
 * Today's date on the device clock as a year-month-day string; Locale.US keeps the digits ASCII
 * whatever the device language is.
 */
private fun todayIso(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** The state of each handover document for one student, in [Handover.DOCS] order. */
private fun statesFor(
    tenthIn: Set<Long>,
    byStudent: Map<Long, HandoverEntity>,
    loansBy: Map<Long, List<DocumentLoanEntity>>,
    s: StudentEntity,
): List<Handover.State> =
    Handover.DOCS.map {
        // One state per entry of Handover.DOCS, so GiveManyDialog can index the result by a
        // document's position in DOCS. A student with no loans gets an empty list rather than
        // null.
        Handover.state(s, s.id in tenthIn, byStudent[s.id], it.key, loansBy[s.id].orEmpty())
    }

/** Who hands over / who collects — fixed choices, or anything else typed. */
@Composable
private fun ByPicker(value: String, onChange: (String) -> Unit) {
    // Starts in free-text mode only when a non-blank value is not one of the fixed choices. It is
    // remembered, so after choosing "Someone else" the text field stays open even while the typed
    // value is still empty.
    var other by remember { mutableStateOf(value.isNotBlank() && value !in Handover.BY) }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed chip shows as selected only when free-text mode is off and the value matches it
        // exactly.
        Handover.BY.forEach { b ->
            FilterChip(
                selected = !other && value == b,
                onClick = { other = false; onChange(b) },
                label = { Text(b) },
            )
        }
        // Switching to free text clears a value that was a fixed choice, so the field starts
        // empty; a value already typed is kept.
        FilterChip(
            selected = other,
            onClick = { other = true; if (value in Handover.BY) onChange("") },
            label = { Text("Someone else") },
        )
    }
    // The text field writes straight through onChange, so whatever is typed becomes the value.
    if (other) {
        OutlinedTextField(
            value, onChange,
            label = { Text("Who") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Builds the filtered handover list and hosts the two dialogs; all filter state is local and is
 * lost when the screen leaves composition.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
fun HandoverScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The application object gives access to the database and repositories; the cast assumes the
    // app class is SollelorApp.
    val ctx = LocalContext.current
    val app = ctx.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // The DAO is remembered so it is not fetched again on each recomposition.
    val dao = remember { app.database.handoverDao() }

    // Each flow starts as an empty list, so the first frame may show "Nobody to show." until data
    // arrives.
    val allStudents by app.studentRepository.filterForList(null, null).collectAsState(emptyList())
    // Student document records; they tell whose 10th certificate is with the college.
    val docs by app.studentDocumentsRepository.observeAll().collectAsState(emptyList())
    // Handover rows, at most one used per student through byStudent below.
    val rows by dao.observeAll().collectAsState(emptyList())
    val batches by app.masterRepository.batches().collectAsState(emptyList())
    // Documents checked out to students, grouped by student.
    val loanDao = remember { app.database.documentLoanDao() }
    // All loans are observed; only open ones for the relevant document types are ever closed by
    // the dialogs.
    val loans by loanDao.observeAll().collectAsState(emptyList())
    // Recomputed on every recomposition; students with no loans are simply missing from the map.
    val loansBy = loans.groupBy { it.studentId }

    // Null means no batch filter; the batch dropdown writes its choice here.
    var batchId by remember { mutableStateOf<Long?>(null) }
    // null = everyone due to return (Handover.STATUSES); a status picks one;
    // "everyone" drops the status filter.
    var status by remember { mutableStateOf<StudentStatus?>(null) }
    // When true the status filter is ignored entirely and current students appear too.
    var everyone by remember { mutableStateOf(false) }
    // Limits the list to students with at least one document PENDING or WITH_STUDENT.
    var pendingOnly by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The student whose EditDialog is open; null closes it.
    var editing by remember { mutableStateOf<StudentEntity?>(null) }
    // Whether GiveManyDialog is showing.
    var giveMany by remember { mutableStateOf(false) }

    // Ids of students whose document record says the college holds their 10th certificate; this
    // changes how the tenth fields are saved.
    val tenthIn = docs.filter { it.tenthCertificate }.map { it.studentId }.toSet()
    // If more than one handover row exists for a student, associateBy keeps the last one.
    val byStudent = rows.associateBy { it.studentId }

    // Students due to return documents, plus current students.
    val left = allStudents
        .filter { it.status in Handover.STATUSES || it.status == StudentStatus.ACTIVE }
        .sortedWith(compareBy({ it.batchId == null }, { it.className }, { it.studentName }))

    // All four conditions must hold. Example: with status null and everyone false, an ACTIVE
    // student is dropped, because ACTIVE is only in the list through the extra clause on left. The
    // query is trimmed and matched case-insensitively against five identifiers, so "  12 " finds
    // roll number "12".
    val shown = left.filter { s ->
        (batchId == null || s.batchId == batchId) &&
            (everyone || if (status == null) s.status in Handover.STATUSES else s.status == status) &&
            (query.isBlank() || listOf(s.studentName, s.rollNo, s.admissionNo,
                s.boardRollNumber, s.registrationNumber)
                .any { it.contains(query.trim(), ignoreCase = true) }) &&
            (!pendingOnly || statesFor(tenthIn, byStudent, loansBy, s).any {
                // Only these two kinds count as missing; OK, OUT and NA do not.
                it.kind == Handover.Kind.PENDING || it.kind == Handover.Kind.WITH_STUDENT
            })
    }

    // The batch filter only offers batches that have someone on this list.
    val batchOptions = listOf(-1L to "All batches") + batches
        .filter { b -> left.any { it.batchId == b.id } }
        .sortedByDescending { it.name }
        .map { it.id to it.name }

    // "handover" is passed to AppScaffold along with the title, user name and logout callback; the
    // list fills the padded content area.
    AppScaffold(navController, "Documents Handover", "handover", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only batches with at least one student in left are offered, sorted by name in
            // descending order.
            item {
                ExposedDropdown("Batch", batchOptions, batchId, { batchId = it },
                    Modifier.fillMaxWidth(), nullItem = -1L)
            }
            // Status dropdown and the "Everyone" toggle share a row; together they give three
            // modes: due to return (status null), one status, or everyone.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Picking a status turns off everyone mode, so the two filters never apply at
                    // once.
                    ExposedDropdown(
                        "Status",
                        STATUS_LABEL.entries.map { it.key to it.value },
                        status,
                        { status = it; everyone = false },
                        Modifier.weight(1f),
                        // No status picked: everyone due to return.
                        nullLabel = "Due to return",
                        nullItem = null,
                    )
                    // The "Everyone" tag tells the user that the dropdown's value is being
                    // ignored.
                    if (everyone) {
                        Text(
                            "Everyone",
                            modifier = Modifier.padding(start = 4.dp),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // Toggling clears the status too, so leaving everyone mode returns to "Due to
                    // return" rather than an old status.
                    TextButton(
                        onClick = { status = null; everyone = !everyone },
                        modifier = Modifier.padding(horizontal = 4.dp),
                    ) { Text(if (everyone) "Back to due to return" else "Everyone") }
                }
            }
            // The chip label changes wording with its state instead of relying on the selection
            // highlight alone.
            item {
                FilterChip(
                    selected = pendingOnly,
                    onClick = { pendingOnly = !pendingOnly },
                    label = {
                        Text(
                            if (pendingOnly) "Showing only those missing something"
                            else "Show only those missing something",
                        )
                    },
                )
            }
            // The query is stored untrimmed; trimming happens inside the filter.
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    placeholder = { Text("Name, roll no, admission no…") },
                )
            }
            // The count is of everyone shown; the dialog later narrows this to those still waiting
            // for the chosen document.
            item {
                // One document for every student listed below.
                FilledTonalButton(
                    onClick = { giveMany = true },
                    enabled = shown.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Give a document to the ${shown.size} students listed below")
                }
            }
            // Shown only when filters leave nobody; the filter rows above stay visible.
            if (shown.isEmpty()) {
                item {
                    Text(
                        "Nobody to show.",
                        modifier = Modifier.padding(top = 24.dp).fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
            // A plain tap opens the editor only for students due to return; a long press opens it
            // for anyone, including current students.
            items(shown, key = { it.id }) { s ->
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth().combinedClickable(
                        onClick = { if (s.status in Handover.STATUSES) editing = s },
                        onLongClick = { editing = s },
                    ),
                ) {
                    // Card content: name line, unsettled documents, then settled ones that are out
                    // or not applicable, then the note.
                    Column(Modifier.padding(12.dp)) {
                        // The Edit button appears on the right only for students due to return,
                        // matching the plain-tap rule.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(s.studentName, fontWeight = FontWeight.SemiBold)
                                // Parts that are null or blank are dropped before joining, so a
                                // current student with no roll number shows just the class.
                                Text(
                                    listOfNotNull(
                                        if (s.status in Handover.STATUSES) STATUS_LABEL[s.status] else null,
                                        s.rollNo.takeIf { it.isNotBlank() }?.let { "Roll $it" },
                                        s.className.takeIf { it.isNotBlank() },
                                    ).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.outline,
                                )
                            }
                            if (s.status in Handover.STATUSES) {
                                TextButton(onClick = { editing = s }) { Text("Edit") }
                            }
                        }
                        // Documents not yet settled.
                        val unfinished = Handover.DOCS.filter { doc ->
                            Handover.state(s, s.id in tenthIn, byStudent[s.id], doc.key, loansBy[s.id].orEmpty())
                                .kind.let { it != Handover.Kind.OK && it != Handover.Kind.NA }
                        }
                        // With nothing unsettled, a student due to return shows no document lines;
                        // a current student gets an explanation instead.
                        if (unfinished.isEmpty()) {
                            if (s.status !in Handover.STATUSES) {
                                Text(
                                    "A current student — the documents already in college show on the Documents screen; this list is of those yet to return.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.outline,
                                )
                            }
                        } else {
                            // The state is computed again here for the label text and kind; it is
                            // the same call made for the unfinished filter.
                            unfinished.forEach { doc ->
                                val st = Handover.state(
                                    s, s.id in tenthIn, byStudent[s.id], doc.key,
                                    loansBy[s.id].orEmpty(),
                                )
                                // Each kind gets its own colour; kinds not listed fall back to the
                                // theme's error colour.
                                Text(
                                    "${doc.label}: ${st.text}",
                                    color = when (st.kind) {
                                        Handover.Kind.OK -> Color(0xFF2E7D32)
                                        Handover.Kind.OUT -> Color.Unspecified
                                        Handover.Kind.WITH_STUDENT -> Color(0xFFB26A00)
                                        else -> MaterialTheme.colorScheme.error
                                    },
                                )
                            }
                            // The settled documents that are out or not applicable, in grey.
                            Handover.DOCS.filter { it !in unfinished }.forEach { doc ->
                                val st = Handover.state(s, s.id in tenthIn, byStudent[s.id], doc.key, loansBy[s.id].orEmpty())
                                // Settled documents are OK, OUT or NA; only OUT and NA are listed,
                                // so OK documents are not shown.
                                if (st.kind == Handover.Kind.OUT || st.kind == Handover.Kind.NA) {
                                    Text(
                                        "${doc.label}: ${st.text}",
                                        color = MaterialTheme.colorScheme.outline,
                                    )
                                }
                            }
                        }
                        // A missing row or null notes both give an empty string, so no note line
                        // appears.
                        val note = byStudent[s.id]?.notes.orEmpty()
                        if (note.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text("Note: $note", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    // Fill in the dates for one student.
    editing?.let { s ->
        val existing = byStudent[s.id]
        // The write runs on the screen's scope while editing is cleared at once, so the dialog
        // closes before the save finishes; the observed flows then redraw the card.
        EditDialog(
            s = s,
            tenthIn = s.id in tenthIn,
            existing = existing,
            loans = loansBy[s.id].orEmpty(),
            onDismiss = { editing = null },
            onSave = { row, loan ->
                scope.launch { saveHandover(dao, row, loan, loanDao) }
                editing = null
            },
        )
    }

    // Give one document to the students listed.
    if (giveMany) {
        // Receives the list as currently filtered; the states lambda reads the screen's latest
        // maps each time it is called.
        GiveManyDialog(
            students = shown,
            states = { s -> statesFor(tenthIn, byStudent, loansBy, s) },
            onDismiss = { giveMany = false },
            onSave = { docKey, date, by, chosen ->
                scope.launch {
                    // All database work happens inside this coroutine; the dialog is already
                    // closed when it runs.
                    saveGiveMany(chosen, docKey, dao, byStudent, date, by, tenthIn, loansBy, loanDao)
                }
                giveMany = false
            },
        )
    }
}

/**
 * Edits the given dates, collectors and note for one student, validates the result through
 * Handover.withDocument, and hands the row plus the loans to close back through onSave.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun EditDialog(
    s: StudentEntity,
    tenthIn: Boolean,
    existing: HandoverEntity?,
    loans: List<DocumentLoanEntity>,
    onDismiss: () -> Unit,
    onSave: (HandoverEntity, List<DocumentLoanEntity>) -> Unit,
) {
    // A student with no handover row starts from a new entity, so every date begins blank.
    val base = existing ?: HandoverEntity(studentId = s.id)
    // Dates are keyed by document key and seeded once from base; the remembered map keeps edits
    // across recompositions.
    val dates = remember { mutableStateMapOf<String, String>().apply { Handover.DOCS.forEach { put(it.key, Handover.dateOf(base, it.key)) } } }
    // Collectors default to "Self" where nothing was recorded.
    val bys = remember { mutableStateMapOf<String, String>().apply { Handover.DOCS.forEach { put(it.key, Handover.byOf(base, it.key).ifBlank { "Self" }) } } }
    // The note is trimmed only when saving.
    var notes by remember { mutableStateOf(base.notes) }
    // Holds the validation message from withDocument; it stays shown until a later save sets
    // another.
    var error by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.studentName) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Leave the date empty for a document not given yet.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Every document gets a heading; whether it also gets a date field depends on its
                // state.
                Handover.DOCS.forEach { doc ->
                    val st = Handover.state(s, tenthIn, base, doc.key, loans)
                    Spacer(Modifier.height(8.dp))
                    Text(doc.label, fontWeight = FontWeight.SemiBold)
                    // A not-applicable tenth still gets a date field, because the college may hold
                    // it even though admission did not record it.
                    when {
                        // Not applicable (other than the 10th): only the status, no date field.
                        st.kind == Handover.Kind.NA && doc.key != "tenth" ->
                            Text(st.text, color = MaterialTheme.colorScheme.outline)
                        else -> {
                            if (st.kind == Handover.Kind.NA) {
                                Text(
                                    "Not marked as handed in at admission — enter it if the college has it",
                                    color = MaterialTheme.colorScheme.outline,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Warns that a date here also closes the loan; the closing is worked
                            // out below in nowGiven.
                            if (st.kind == Handover.Kind.WITH_STUDENT) {
                                Text(
                                    "${st.text}. A date here records it as handed over and closes the Documents Out entry.",
                                    color = Color(0xFFB45309),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Edits go into the dates map only; nothing is saved until Save is
                            // pressed.
                            DateField(
                                "Date given",
                                dates[doc.key].orEmpty(),
                                { dates[doc.key] = it },
                                Modifier.fillMaxWidth(),
                            )
                            // The collector picker only appears once a date is entered, though a
                            // remembered collector is saved even for blank dates.
                            if (dates[doc.key].orEmpty().isNotBlank()) {
                                ByPicker(bys[doc.key].orEmpty()) { bys[doc.key] = it }
                            }
                        }
                    }
                }
                // Free-text note saved with the row.
                OutlinedTextField(
                    notes, { notes = it },
                    label = { Text("Note (e.g. final documents after AGM)") },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // Error text sits at the end of the scrolling column, under the note.
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val out = base.copy(
                    tenthGivenDate = if (!tenthIn) dates["tenth"].orEmpty()
                    else dates["tenth"].orEmpty().ifBlank { dates["marksheet"].orEmpty() },
                    tenthGivenTo = if (!tenthIn) bys["tenth"].orEmpty()
                    else bys["tenth"].orEmpty().ifBlank { bys["marksheet"].orEmpty() },
                    marksheetGivenDate = dates["marksheet"].orEmpty(),
                    marksheetGivenTo = bys["marksheet"].orEmpty(),
                    clcGivenDate = dates["clc"].orEmpty(),
                    clcGivenTo = bys["clc"].orEmpty(),
                    dlGivenDate = dates["dl"].orEmpty(),
                    dlGivenTo = bys["dl"].orEmpty(),
                    krgiSaralIdGivenDate = dates["krgi"].orEmpty(),
                    krgiSaralIdGivenTo = bys["krgi"].orEmpty(),
                    notes = notes.trim(),
                )
                // Keep the student's document row in step with the dates.
                val synced = when (val r = Handover.withDocument(out, tenthIn)) {
                    is Handover.UpsertResult.Ok -> r.row
                    is Handover.UpsertResult.Invalid -> { error = r.message; return@TextButton }
                }
                // Close the Documents Out entries for documents given in this save.
                val nowGiven = buildList {
                    // Tenth and marksheet close each other's loans: giving either counts as giving
                    // both. Example: tenth blank before, date D now entered, so loans of type
                    // tenth_certificate and marksheet are closed; distinct drops repeats when both
                    // dates are new.
                    if (synced.tenthGivenDate.isNotBlank() && base.tenthGivenDate.isBlank()) {
                        add("tenth_certificate")
                        add("marksheet")
                    }
                    if (synced.marksheetGivenDate.isNotBlank() && base.marksheetGivenDate.isBlank()) {
                        add("marksheet")
                        add("tenth_certificate")
                    }
                    // A loan is closed only when a date goes from blank to filled in this save;
                    // editing an existing date closes nothing.
                    if (synced.clcGivenDate.isNotBlank() && base.clcGivenDate.isBlank()) add("clc")
                    if (synced.dlGivenDate.isNotBlank() && base.dlGivenDate.isBlank()) add("dl")
                    if (synced.krgiSaralIdGivenDate.isNotBlank() && base.krgiSaralIdGivenDate.isBlank()) add("krgi")
                }.distinct()
                onSave(synced, loans.filter { it.isOpen && it.docType in nowGiven })
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * One document, given on one date to the listed students still waiting for it.
 * Students not marked at admission, or still holding the document, start unticked.
 */
@Composable
private fun GiveManyDialog(
    students: List<StudentEntity>,
    states: (StudentEntity) -> List<Handover.State>,
    onDismiss: () -> Unit,
    onSave: (docKey: String, date: String, by: String, chosen: List<StudentEntity>) -> Unit,
) {
    // Opens on "clc", today's date and "Self", so a common case can be saved with one tap.
    var docKey by remember { mutableStateOf("clc") }
    var date by remember { mutableStateOf(todayIso()) }
    var by by remember { mutableStateOf("Self") }

    // Position of the chosen document in DOCS, used to index the state lists from statesFor, which
    // share that order.
    val i = Handover.DOCS.indexOfFirst { it.key == docKey }
    // Waiting means PENDING or WITH_STUDENT; for the tenth, NA students are included too, since
    // admission may simply not have marked it.
    val pending = students.filter {
        val st = states(it)[i]
        st.kind == Handover.Kind.PENDING || st.kind == Handover.Kind.WITH_STUDENT ||
            (docKey == "tenth" && st.kind == Handover.Kind.NA)
    }
    // NA only gets into pending for the tenth, so this set is empty for every other document.
    val notMarked = pending.filter { states(it)[i].kind == Handover.Kind.NA }.map { it.id }.toSet()
    val withStudent = pending.filter { states(it)[i].kind == Handover.Kind.WITH_STUDENT }.map { it.id }.toSet()
    // Keyed on docKey, so switching document resets the ticks: students not marked at admission
    // and students still holding it start unticked, everyone else ticked.
    val unticked = remember(docKey) { mutableStateListOf<Long>().apply { addAll(notMarked); addAll(withStudent) } }
    var error by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("One date, everybody missing it") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "For the students in the list now (change the filters first). Untick anyone who did not take it.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Handover.DOCS.forEach { doc ->
                        FilterChip(
                            selected = docKey == doc.key,
                            onClick = { docKey = doc.key },
                            label = { Text(doc.label) },
                        )
                    }
                }
                DateField("Date given", date, { date = it }, Modifier.fillMaxWidth(), false)
                Text("Collected by", modifier = Modifier.padding(top = 6.dp))
                ByPicker(by) { by = it }
                if (pending.isEmpty()) {
                    Text(
                        "Nobody in this list is waiting for this document.",
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                pending.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A tick removes the id from unticked; unticking adds it back.
                        Checkbox(s.id !in unticked, {
                            if (it) unticked.remove(s.id) else unticked.add(s.id)
                        })
                        // Roll number and name, skipping blanks, then notes for the two
                        // unticked-by-default groups; the loan text is reworded to fit inside
                        // brackets.
                        Text(
                            listOf(s.rollNo, s.studentName).filter { it.isNotBlank() }
                                .joinToString(" — ") +
                                (if (s.id in notMarked)
                                    " (not marked as handed in at admission)" else "") +
                                (if (s.id in withStudent)
                                    " (${states(s)[i].text.replace("With student — ", "with the student: ")})" else ""),
                            color = if (s.id in withStudent) Color(0xFFB45309) else Color.Unspecified,
                        )
                    }
                }
                // Error sits at the bottom of the list, under the student rows.
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val chosen = pending.filter { it.id !in unticked }
                // The same check each student's row gets when it is saved (a future date is refused).
                val bad = Handover.withDocument(Handover.givenTo(HandoverEntity(studentId = 0), docKey, date, by), false)
                if (date.isBlank()) error = "Enter the date."
                else if (bad is Handover.UpsertResult.Invalid) error = bad.message
                else if (chosen.isNotEmpty()) onSave(docKey, date, by, chosen)
                else error = "Tick at least one student."
            }) { Text("Give it") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Saves the handover row, then closes the given Documents Out entries. */
private suspend fun saveHandover(
    dao: HandoverDao,
    row: HandoverEntity,
    closeLoans: List<DocumentLoanEntity>,
    loanDao: DocumentLoanDao,
) {
    // Writes the row with the current stamp before touching loans, so a failure here leaves all
    // loans open.
    dao.upsertStamped(row, Handover.now())
    // An existing return date is kept; otherwise today is used. Every closed loan records the
    // row's handedBy as returnedTo, and an empty list still goes to upsert.
    loanDao.upsert(closeLoans.map {
        it.copy(returnedDate = it.returnedDate.ifBlank { todayIso() }, returnedTo = row.handedBy)
    })
}

/** Record `docKey` as given on `date` by `by`, for every chosen student. */
private suspend fun saveGiveMany(
    students: List<StudentEntity>,
    docKey: String,
    dao: HandoverDao,
    byStudent: Map<Long, HandoverEntity>,
    date: String,
    by: String,
    tenthIn: Set<Long>,
    loansBy: Map<Long, List<DocumentLoanEntity>>,
    loanDao: DocumentLoanDao,
) {
    // One stamp shared by every row written in this batch.
    val stamp = Handover.now()
    students.forEach { s ->
        val base = byStudent[s.id] ?: HandoverEntity(studentId = s.id)
        // Starts from the stored row or a new one, and sets only the chosen document's date and
        // collector.
        val set = Handover.givenTo(base, docKey, date, by)
        // Tick the student's document row too.
        val synced = when (val r = Handover.withDocument(set, s.id in tenthIn)) {
            is Handover.UpsertResult.Ok -> r.row
            // A row that does not validate is skipped.
            is Handover.UpsertResult.Invalid -> return@forEach
        }
        // Each student is written on its own; if a later student fails, the earlier ones are
        // already saved.
        dao.upsertStamped(synced, stamp)
        // If this document was checked out, giving it closes the loan.
        val keepOpen = when (docKey) {
            "tenth", "marksheet" -> listOf("tenth_certificate", "marksheet")
            "clc" -> listOf("clc")
            "dl" -> listOf("dl")
            "krgi" -> listOf("krgi")
            else -> emptyList()
        }
        // Only open loans of the listed types are closed; the 10th and the mark sheet close each
        // other's loans, as in the single-student save.
        val going = loansBy[s.id].orEmpty().filter { it.isOpen && it.docType in keepOpen }
        if (going.isNotEmpty()) {
            // Unlike saveHandover, the return date and collector are the ones given in the dialog,
            // not today and handedBy.
            loanDao.upsert(going.map {
                it.copy(returnedDate = date, returnedTo = by)
            })
        }
    }
}
