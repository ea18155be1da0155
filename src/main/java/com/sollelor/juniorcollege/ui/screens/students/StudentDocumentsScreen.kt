/*
 * Shows one student's admission documents, lets staff tick which originals and copies were handed
 * in, and lists originals currently taken out. The view model supplies the student name, the saved
 * record, a load flag and a one-shot message; the screen copies the loaded record into local state
 * once, and Save rebuilds a whole record from that state. Loans come straight from the database
 * DAO as a live list. Admission scans are found separately by matching the student's admission
 * number against enquiries.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AssignmentReturn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.AdmissionDocs
import com.sollelor.juniorcollege.util.AdmissionFormSpec
import com.sollelor.juniorcollege.util.DocumentsOut
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The whole checklist is edited in local Compose state, and nothing is written until Save is
 * pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentDocumentsScreen(navController: NavController, studentId: Long) {
    // The application object must be a SollelorApp, or this cast throws.
    val app = LocalContext.current.applicationContext as SollelorApp
    // viewModel returns the instance already stored for this owner, so the factory, and the
    // studentId it captures, is used only the first time.
    val vm: StudentDocumentsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                StudentDocumentsViewModel(
                    app.studentDocumentsRepository, app.studentRepository, studentId
                )
            }
        }
    )
    val name by vm.studentName.collectAsState()
    val saved by vm.documents.collectAsState()
    val isLoaded by vm.isLoaded.collectAsState()
    val initial by vm.initial.collectAsState()
    val message by vm.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed; clearing afterwards lets an identical
    // later message show again, and a new message restarts this effect.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            vm.clearMessage()
        }
    }

    // These hold the form between recompositions; after recreation they start empty and are
    // refilled from initial by the effect below.
    var tenth by remember { mutableStateOf(false) }
    var conduct by remember { mutableStateOf(false) }
    var migration by remember { mutableStateOf(false) }
    var slc by remember { mutableStateOf(false) }
    var aadhaar by remember { mutableStateOf(false) }
    var caste by remember { mutableStateOf(false) }
    var residence by remember { mutableStateOf(false) }
    var income by remember { mutableStateOf(false) }
    var passbook by remember { mutableStateOf(false) }
    // The four text fields have no inputs on this screen, so Save carries them over from the
    // loaded record, only trimmed.
    var docTaken by remember { mutableStateOf("") }
    var takenDate by remember { mutableStateOf("") }
    var givenBy by remember { mutableStateOf("") }
    var expectedReturnDate by remember { mutableStateOf("") }

    // Guards the copy so a later isLoaded emission cannot overwrite edits the user has already
    // made.
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(isLoaded) {
        if (isLoaded && !loaded) {
            // When no record exists initial is null, so the fields keep their defaults, yet loaded
            // still becomes true and Save is enabled.
            initial?.let {
                tenth = it.tenthCertificate
                conduct = it.conductCertificate
                migration = it.migrationCertificate
                slc = it.slc
                aadhaar = it.aadhaarCopy
                caste = it.casteCertificateCopy
                residence = it.residenceCertificateCopy
                income = it.incomeCertificateCopy
                passbook = it.bankPassbookCopy
                docTaken = it.docTaken
                takenDate = it.takenDate
                givenBy = it.givenBy
                expectedReturnDate = it.expectedReturnDate
            }
            loaded = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Documents") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = sollelorTopBarColors()
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Documents submitted at admission",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            // Adds its own heading and rows to this Column, or nothing when no scan is found.
            AdmissionScans(studentId)
            Spacer(Modifier.height(16.dp))

            Text("Original Documents", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            DocCheckbox("Tenth Board Certificate", tenth) { tenth = it }
            DocCheckbox("Conduct Certificate", conduct) { conduct = it }
            DocCheckbox("Migration Certificate", migration) { migration = it }
            DocCheckbox("S.L.C.", slc) { slc = it }

            Spacer(Modifier.height(16.dp))
            Text("Copies", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            DocCheckbox("Aadhaar", aadhaar) { aadhaar = it }
            DocCheckbox("Caste Certificate", caste) { caste = it }
            DocCheckbox("Residence Certificate", residence) { residence = it }
            DocCheckbox("Income Certificate", income) { income = it }
            DocCheckbox("Bank Passbook", passbook) { passbook = it }

            Spacer(Modifier.height(16.dp))
            Text("Originals taken out (Aadhaar update, scholarship…)", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall)
            // remember keeps one Flow across recompositions; the empty initial list means the
            // empty-state text shows until the first query result arrives.
            val loans by remember {
                app.database.documentLoanDao().observeForStudent(studentId)
            }.collectAsState(emptyList())
            // Computed once while the screen stays composed, so the overdue check keeps this day's
            // date until the screen is rebuilt; Locale.US keeps the digits plain ASCII for
            // comparison.
            val todayIso = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
            if (loans.isEmpty()) {
                Text("No original taken out.", color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall)
            }
            // Each loan is classified against today; fd returns anything that does not split into
            // three dash-separated parts, such as a blank date, unchanged.
            loans.forEach { l ->
                val st = DocumentsOut.state(l, todayIso)
                // Shows an ISO date (yyyy-MM-dd) as dd-MM-yyyy
                val fd = { d: String ->
                    d.split("-").takeIf { it.size == 3 }?.reversed()?.joinToString("-") ?: d
                }
                // A blank purpose adds nothing, so the parentheses appear only when a purpose was
                // recorded.
                val purpose = if (l.purpose.isNotBlank()) " (${l.purpose})" else ""
                // Any state other than returned or overdue shows the due date if one exists,
                // otherwise just "out"; for example, a loan with purpose "scholarship" and no
                // expected return reads "… taken <date> (scholarship), out".
                val status = when (st) {
                    DocumentsOut.State.RETURNED -> ", returned ${fd(l.returnedDate)}"
                    DocumentsOut.State.OVERDUE -> ", OVERDUE (due ${fd(l.expectedReturn)})"
                    else -> if (l.expectedReturn.isNotBlank()) ", due ${fd(l.expectedReturn)}" else ", out"
                }
                // Only returned loans use the normal colour; every loan still out, overdue or not,
                // is drawn in the error colour.
                Text(
                    "${l.document} — taken ${fd(l.takenDate)}$purpose$status",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (st == DocumentsOut.State.RETURNED) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(vertical = 2.dp)
                )
            }
            // Only navigates back and does not save the checklist.
            TextButton(onClick = {
                navController.popBackStack()
            }) {
                androidx.compose.material3.Icon(Icons.Default.AssignmentReturn,
                    contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp)); Text("Return to student")
            }

            Spacer(Modifier.height(24.dp))
            // Disabled until the initial copy is done, so a press cannot store the default
            // all-false form over the saved record.
            Button(
                onClick = {
                    vm.save(
                        StudentDocumentsEntity(
                            docTaken = docTaken.trim(),
                            takenDate = takenDate.trim(),
                            givenBy = givenBy.trim(),
                            expectedReturnDate = expectedReturnDate.trim(),
                            studentId = studentId,
                            tenthCertificate = tenth,
                            conductCertificate = conduct,
                            migrationCertificate = migration,
                            slc = slc,
                            aadhaarCopy = aadhaar,
                            casteCertificateCopy = caste,
                            residenceCertificateCopy = residence,
                            incomeCertificateCopy = income,
                            bankPassbookCopy = passbook,
                            id = saved?.id ?: 0L
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = loaded
            ) { Text(if (loaded) "Save" else "Loading...") }
        }
    }
}


/**
 * The read-only admission scans for this student, found by matching the student's
 * admission number to an enquiry's admitted admission number. Shows nothing if no
 * scan is found.
 */
@Composable
fun AdmissionScans(studentId: Long) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // Tied to this composition, so an open still running is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    var scans by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var note by remember { mutableStateOf<String?>(null) }

    // Keyed on studentId; any failed lookup returns early and leaves scans empty, which hides this
    // section.
    LaunchedEffect(studentId) {
        // A missing student or a blank admission number both give a blank string here.
        val adm = app.studentRepository.getById(studentId)?.admissionNo?.trim().orEmpty()
        if (adm.isBlank()) return@LaunchedEffect
        // first() reads one snapshot of all enquiries rather than observing them; numbers match
        // after trimming, ignoring case, and on duplicates the first enquiry wins.
        val enquiry = app.enquiryRepository.observeAll().first()
            .firstOrNull { it.admittedAdmissionNo.trim().equals(adm, ignoreCase = true) }
            ?: return@LaunchedEffect
        // The enquiry's stored form JSON is parsed into answers that scanOf searches by document
        // key.
        val answers = AdmissionFormSpec.parse(enquiry.formJson)
        // Keeps a label-to-path pair only for documents whose scan path is non-blank, in the order
        // list() gives.
        scans = AdmissionDocs.list().mapNotNull { d ->
            val p = AdmissionDocs.scanOf(answers, d.key)
            if (p.isBlank()) null else d.label to p
        }
    }

    // Returning before any output means neither the heading nor a spacer appears when there are no
    // scans.
    if (scans.isEmpty()) return
    Spacer(Modifier.height(16.dp))
    Text("Scanned at admission", fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall)
    // Shows progress or result text reported by openScan through the callback passed below.
    note?.let {
        Text(it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall)
    }
    scans.forEach { (label, path) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f))
            // The note is set before launching so feedback appears at once; openScan can later
            // replace it through the callback.
            TextButton(onClick = {
                note = "Opening…"
                scope.launch { com.sollelor.juniorcollege.util.openScan(context, app, path, { note = it }) }
            }) { Text("Open") }
        }
    }
}

/**
 * Only the checkbox toggles the value; the label and the rest of the row are not clickable.
 */
@Composable
fun DocCheckbox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label)
    }
}
