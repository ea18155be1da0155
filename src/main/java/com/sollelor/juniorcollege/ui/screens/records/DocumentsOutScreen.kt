/*
 * Keeps a list of student documents that have been taken out, and lets staff add, edit, search,
 * filter and mark them returned. DocumentsOutScreen collects loans from documentLoanDao and
 * students from studentRepository, joins them by student id, and rebuilds the counts and the
 * filtered list on every recomposition. Three pieces of state (adding, editing, returning) decide
 * which dialog is open. Each dialog keeps its own form state and passes a finished value back
 * through onSave. The screen then upserts that value in a coroutine and closes the dialog, and the
 * observed loan flow redraws the list once the write lands.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.util.DocumentsOut
import com.sollelor.juniorcollege.util.FlexibleDate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Today's date is formatted with Locale.US so the digits stay ASCII on any device locale. It
 * serves as the reference day for DocumentsOut.state and as the default taken and returned dates
 * in the dialogs.
 */
private fun todayIso() =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

// Date for display; blank stays blank
internal fun displayDate(v: String): String =
    if (v.isBlank()) "" else FlexibleDate.toDisplay(v)

/**
 * Each recomposition works out every loan's state once for the counts, once for the filter and
 * once per visible row, always against the same today value.
 */
@Composable
fun DocumentsOutScreen(
    navController: NavController,
    userName: String,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // The remember call means the DAO is looked up once and kept across recompositions, instead of
    // being fetched on every recomposition.
    val dao = remember { app.database.documentLoanDao() }
    // Because the initial value is an empty list, the first frame shows zero counts and "Nothing
    // recorded here." until the flow emits.
    val loans by dao.observeAll().collectAsState(initial = emptyList())
    // This is the student list used for both the name lookup and the picker in LoanDialog. It
    // starts empty, just like the loans.
    val students by app.studentRepository.filterForList(null, null)
        .collectAsState(initial = emptyList())
    // The map is keyed by student id. A loan whose student is not in the list gets null here, so
    // its card shows an empty name line and it can only be matched by document or purpose.
    val byId = students.associateBy { it.id }
    // Today is worked out again on each recomposition. A screen left open across midnight picks up
    // the new day the next time it recomposes.
    val today = todayIso()

    // The key must be one of the chip values below. Any value other than out, overdue or returned
    // falls to the else branch and shows every loan.
    var show by remember { mutableStateOf("out") } // out | overdue | all | returned
    var query by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // When editing is non-null, LoanDialog opens prefilled with that loan. When it is null and
    // adding is true, the dialog opens blank.
    var editing by remember { mutableStateOf<DocumentLoanEntity?>(null) }
    // A non-null value opens ReturnDialog for that exact loan object, captured when the button was
    // tapped.
    var returning by remember { mutableStateOf<DocumentLoanEntity?>(null) }

    // Only RETURNED is left out, so overdue loans are counted here as well. A header reading "3
    // out (1 overdue)" means the one overdue loan is one of the three.
    val out = loans.filter { DocumentsOut.state(it, today) != DocumentsOut.State.RETURNED }
    val overdue = loans.count { DocumentsOut.state(it, today) == DocumentsOut.State.OVERDUE }
    // The status filter runs first and the text search second. Both must pass for a loan to be
    // shown.
    val shown = loans.filter { l ->
        val st = DocumentsOut.state(l, today)
        val s = byId[l.studentId]
        val okShow = when (show) {
            "out" -> st != DocumentsOut.State.RETURNED
            "overdue" -> st == DocumentsOut.State.OVERDUE
            "returned" -> st == DocumentsOut.State.RETURNED
            else -> true
        }
        // The query is trimmed and matched case-insensitively as a substring against the student
        // name, roll number, document and purpose. For example, "  ab" matches a roll number
        // "AB12". A missing student adds two empty strings, which only match an empty query, and
        // that case is already handled by the blank check.
        if (!okShow) false
        else if (query.isBlank()) true else listOf(
            s?.studentName.orEmpty(),
            s?.rollNo.orEmpty(),
            l.document,
            l.purpose,
        ).any { it.contains(query.trim(), ignoreCase = true) }
    }

    AppScaffold(
        title = "Documents Out",
        navController = navController,
        currentRoute = "docs_out",
        userName = userName,
        onLogout = onLogout,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header counts always use all loans and are unaffected by the status filter or
            // the search.
            item {
                Text(
                    "${out.size} out (${overdue} overdue)  ·  ${loans.size} total",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Typing updates query straight away, and the list is filtered again on the next
            // recomposition.
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search — student, document, purpose") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            // Clearing sets the query to an empty string, so the search step lets
                            // every loan through again.
                            IconButton(onClick = { query = "" }) {
                                Icon(Icons.Default.Close, contentDescription = "Clear")
                            }
                        }
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The chips scroll sideways so that narrow screens still fit all four.
            item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The first value of each pair is the key stored in show and tested in the
                    // when block above. The second is only the label.
                    listOf("out" to "Out", "overdue" to "Overdue", "all" to "All", "returned" to "Returned")
                        .forEach { (v, lbl) ->
                            FilterChip(selected = show == v, onClick = { show = v }, label = { Text(lbl) })
                        }
                }
            }
            // Only adding is set here, so editing stays null and the dialog opens as a new record.
            item {
                Button(onClick = { adding = true }) { Text("Record") }
            }

            // The empty message appears when the current filter and search match nothing, not only
            // when there are no loans at all.
            if (shown.isEmpty()) {
                item {
                    Text("Nothing recorded here.", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // The state is worked out again per row using the same today, so the badge always
                // agrees with the filter that let the row through.
                items(shown) { l ->
                    val st = DocumentsOut.state(l, today)
                    val s = byId[l.studentId]
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(l.document, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.weight(1f))
                                Text(
                                    when (st) {
                                        DocumentsOut.State.OVERDUE -> "OVERDUE"
                                        // A returned loan with a null or blank returnedDate shows
                                        // just "returned ", because displayDate turns a blank value into an
                                        // empty string.
                                        DocumentsOut.State.RETURNED -> "returned " +
                                            displayDate(l.returnedDate.orEmpty())
                                        else -> "out"
                                    },
                                    color = when (st) {
                                        // Overdue is drawn in the error colour and returned in the
                                        // primary colour. Plain out uses the normal text colour.
                                        DocumentsOut.State.OVERDUE -> MaterialTheme.colorScheme.error
                                        DocumentsOut.State.RETURNED -> MaterialTheme.colorScheme.primary
                                        else -> MaterialTheme.colorScheme.onSurface
                                    },
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                            // Null parts are dropped. The roll number and admission number are
                            // added, each prefixed with "·", only when they are not blank. If the
                            // student was not found, every part is null and the line is empty.
                            Text(
                                listOf(s?.studentName, s?.rollNo?.takeIf { it.isNotBlank() }
                                    ?.let { "· $it" }, s?.admissionNo?.takeIf { it.isNotBlank() }
                                    ?.let { "· $it" }).filterNotNull().joinToString(" "),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The purpose is added only when it is not blank, so a bare record
                            // reads "taken <date> by <who>".
                            Text(
                                "taken ${displayDate(l.takenDate)} by ${l.takenBy}" +
                                    (if (l.purpose.isNotBlank()) " · ${l.purpose}" else ""),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Returned loans show who took the document back and when. Other loans
                            // show the bring-back date only if one was set.
                            if (st == DocumentsOut.State.RETURNED) {
                                Text(
                                    "returned ${l.returnedTo} on ${displayDate(l.returnedDate.orEmpty())}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            } else if (!l.expectedReturn.isNullOrBlank()) {
                                // The bring-back line turns red only once the loan is overdue.
                                Text(
                                    "to bring back by ${displayDate(l.expectedReturn.orEmpty())}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = when (st) {
                                        DocumentsOut.State.OVERDUE -> MaterialTheme.colorScheme.error
                                        else -> MaterialTheme.colorScheme.onSurface
                                    },
                                )
                            }
                            // Notes are shown only when they are not blank.
                            if (l.notes.isNotBlank()) {
                                Text(l.notes, style = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(Modifier.height(2.dp))
                            Row {
                                // The Returned button is hidden for loans already returned. Those
                                // loans can still be opened, and corrected, through the edit
                                // button.
                                if (st != DocumentsOut.State.RETURNED) {
                                    TextButton(onClick = { returning = l }) { Text("Returned") }
                                }
                                // A reminder to bring it back, to the WhatsApp number or else the first mobile.
                                val phone = s?.whatsappNo?.ifBlank { s.mobileNo1 }.orEmpty()
                                if (st != DocumentsOut.State.RETURNED && s != null && phone.isNotBlank()) {
                                    TextButton(onClick = whatsAppReminderClick(context, phone, s, l)) { whatsAppLabel() }
                                }
                                TextButton(onClick = { editing = l }) {
                                    Text(if (st == DocumentsOut.State.RETURNED) "View / edit"
                                    else "Edit")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // A single dialog handles both adding and editing. It is shown while either flag is set, and
    // closing it clears both flags.
    if (adding || editing != null) {
        LoanDialog(
            loan = editing,
            students = students.sortedWith(compareBy<StudentEntity>({ it.studentName }, { it.rollNo })),
            all = loans,
            byId = byId,
            userName = userName,
            onDismiss = { adding = false; editing = null },
            onSave = { row ->
                scope.launch { dao.upsert(row) }
                adding = false; editing = null
            },
        )
    }
    // The returned date and received-by are copied onto the captured loan, and every other field
    // is kept, so the return does not touch the original record.
    returning?.let { l ->
        ReturnDialog(
            l = l,
            userName = userName,
            onDismiss = { returning = null },
            onSave = { on, by ->
                scope.launch { dao.upsert(l.copy(returnedDate = on, returnedTo = by)) }
                returning = null
            },
        )
    }
}

// ── Add / edit: record what was taken out ────────────────────────────────────
@Composable
private fun LoanDialog(
    loan: DocumentLoanEntity?,
    students: List<StudentEntity>,
    all: List<DocumentLoanEntity>,
    byId: Map<Long, StudentEntity>,
    userName: String,
    onDismiss: () -> Unit,
    onSave: (DocumentLoanEntity) -> Unit,
) {
    // When editing, the student is prefilled from byId. If that student is no longer in the list,
    // this starts as null and the search field is shown.
    var student by remember { mutableStateOf<StudentEntity?>(loan?.let { byId[it.studentId] }) }
    var search by remember { mutableStateOf("") }
    // A new loan defaults to the first entry in DOCS. An edited loan whose document is in DOCS
    // selects that chip. Any other document selects "OTHER", and docOther holds the stored name.
    var doc by remember {
        mutableStateOf(
            if (loan == null || loan.document in DocumentsOut.DOCS) loan?.document ?: DocumentsOut.DOCS[0]
            else "OTHER"
        )
    }
    // This is only non-empty when an existing loan's document is not one of the DOCS values, and
    // it pairs with the "OTHER" choice above.
    var docOther by remember {
        mutableStateOf(
            if (loan != null && loan.document !in DocumentsOut.DOCS) loan.document else ""
        )
    }
    // These remember calls have no keys, so the fields are filled once when the dialog first
    // appears. Later recompositions keep whatever the user has typed.
    var taken by remember { mutableStateOf(loan?.takenDate ?: todayIso()) }
    var due by remember { mutableStateOf(loan?.expectedReturn ?: "") }
    var purpose by remember { mutableStateOf(loan?.purpose ?: "") }
    // This follows the same pattern as doc. A new loan defaults to "Self", a known value selects
    // its chip, and an unknown name becomes "OTHER" with the name kept in byOther.
    var by by remember {
        mutableStateOf(
            if (loan == null || loan.takenBy in DocumentsOut.BY) loan?.takenBy ?: "Self" else "OTHER"
        )
    }
    var byOther by remember {
        mutableStateOf(
            if (loan != null && loan.takenBy !in DocumentsOut.BY) loan.takenBy else ""
        )
    }
    // This defaults to the signed-in user's name. When saving, a blank value is stored as "—".
    var givenBy by remember { mutableStateOf(loan?.givenBy ?: userName) }
    var notes by remember { mutableStateOf(loan?.notes ?: "") }
    // Save sets this message. An empty message means the form passed its checks.
    var error by remember { mutableStateOf("") }

    // Save uses the existing loan, or a new entity, as the base, then copies every editable field
    // over it, so adding and editing take the same path and an edit keeps fields such as the
    // returned date. Text fields are cut to 400 characters, and a blank "OTHER" taken-by name
    // becomes "—".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                fun trunc(v: String) = if (v.length > 400) v.substring(0, 400) else v
                val s = student
                val docName = if (doc == "OTHER") docOther else doc
                error = when {
                    // The checks run in order, and only the first failure is shown. Save then
                    // stops before onSave, so the dialog stays open.
                    s == null -> "Pick the student"
                    docName.isBlank() -> "What document was taken out?"
                    // The same dueValid check is used again in ReturnDialog, there comparing the
                    // returned date with the taken date.
                    !DocumentsOut.dueValid(due, taken) -> "To-bring-back date is before the taken date"
                    else -> ""
                }
                if (error.isNotEmpty()) return@TextButton
                val who = if (by == "OTHER") byOther.ifBlank { "—" } else by
                onSave(
                    (loan ?: DocumentLoanEntity(
                        studentId = s!!.id,
                        admissionNo = s.admissionNo,
                        rollNo = s.rollNo,
                        document = trunc(docName),
                        takenDate = taken,
                        takenBy = trunc(who),
                        givenBy = trunc(givenBy),
                    )).copy(
                        studentId = s!!.id,
                        admissionNo = s.admissionNo,
                        rollNo = s.rollNo,
                        document = trunc(docName),
                        takenDate = taken,
                        takenBy = trunc(who),
                        givenBy = trunc(givenBy.ifBlank { "—" }),
                        expectedReturn = trunc(due.ifBlank { "" }),
                        purpose = trunc(purpose),
                        notes = trunc(notes),
                    )
                )
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (loan == null) "Original taken out" else "Edit — taken out") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The student is read into a local value so the smart cast to non-null holds
                // inside the branch.
                val s = student
                if (s != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            listOf(s.rollNo, s.studentName)
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Change appears only for a new loan, so the student of an existing loan
                        // cannot be swapped here.
                        if (loan == null) TextButton(onClick = { student = null }) { Text("Change") }
                    }
                } else {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        label = { Text("Find the student *") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // No matches are listed until the search is not blank. At most 12 are shown,
                    // matched by name, roll number or admission number. Tapping a match sets the
                    // student, and this whole branch is then replaced by the chosen student's row.
                    students
                        .filter { s ->
                            search.isNotBlank() && listOf(s.studentName, s.rollNo, s.admissionNo)
                                .any { it.contains(search.trim(), ignoreCase = true) }
                        }
                        .take(12)
                        .forEach { s ->
                            Text(
                                listOf(s.rollNo, s.studentName, s.admissionNo)
                                    .filter { it.isNotBlank() }.joinToString(" · "),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { student = s }
                                    .padding(vertical = 8.dp),
                            )
                        }
                }
                // The Document chips are the DOCS entries plus "OTHER", and the selected chip is
                // whichever equals doc.
                Text("Document", modifier = Modifier.padding(top = 8.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    (DocumentsOut.DOCS + "OTHER").forEach { d ->
                        FilterChip(selected = doc == d, onClick = { doc = d }, label = { Text(d) })
                    }
                }
                // When "OTHER" is chosen, this free-text field supplies the document name instead.
                if (doc == "OTHER") {
                    OutlinedTextField(
                        value = docOther,
                        onValueChange = { docOther = it },
                        label = { Text("Which document *") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // These are the taken date and the bring-back date. They are compared only when
                // Save is pressed, not while typing.
                DateField("Date taken", taken, { taken = it }, Modifier.fillMaxWidth(), false)
                DateField("To bring back by", due, { due = it },
                    Modifier.fillMaxWidth())
                OutlinedTextField(
                    value = purpose,
                    onValueChange = { purpose = it },
                    label = { Text("For what (e.g. Stanford admission, bank loan)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The Taken-by chips follow the same choice-plus-other pattern as the document
                // chips.
                Text("Taken by", modifier = Modifier.padding(top = 8.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    (DocumentsOut.BY + "OTHER").forEach { d ->
                        FilterChip(selected = by == d, onClick = { by = d }, label = { Text(d) })
                    }
                }
                // The name typed here is used only while "OTHER" is selected.
                if (by == "OTHER") {
                    OutlinedTextField(
                        value = byOther,
                        onValueChange = { byOther = it },
                        label = { Text("Name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Given-by is free text. It was prefilled with the user name when the dialog
                // opened.
                OutlinedTextField(
                    value = givenBy,
                    onValueChange = { givenBy = it },
                    label = { Text("Given by") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error stays on screen until the next Save press checks the form again.
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

// ── Returned form ────────────────────────────────────────────────────────────
@Composable
private fun ReturnDialog(
    l: DocumentLoanEntity,
    userName: String,
    onDismiss: () -> Unit,
    onSave: (returnedDate: String, returnedTo: String) -> Unit,
) {
    // The returned date defaults to today and the receiver defaults to the signed-in user.
    var on by remember { mutableStateOf(todayIso()) }
    var by by remember { mutableStateOf(userName) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                error = when {
                    // The returned date is checked against the loan's taken date. The received-by
                    // name is passed on as typed, even if it is blank.
                    !DocumentsOut.dueValid(on, l.takenDate) -> "Returned date is before it was taken out"
                    else -> ""
                }
                if (error.isNotEmpty()) return@TextButton
                onSave(on, by)
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Returned — ${l.document}") },
        text = {
            Column {
                // This context line repeats the taken date and purpose so the right loan is
                // confirmed before saving.
                Text(
                    "Taken ${displayDate(l.takenDate)}" +
                        (if (l.purpose.isNotBlank()) " for ${l.purpose}" else ""),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Changing the date only updates state here. Whether it is valid is checked on
                // Save.
                DateField("Returned on", on, { on = it }, Modifier.fillMaxWidth(), false)
                OutlinedTextField(
                    value = by,
                    onValueChange = { by = it },
                    label = { Text("Received back by") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error message is shown under the fields after a Save press fails the check.
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
