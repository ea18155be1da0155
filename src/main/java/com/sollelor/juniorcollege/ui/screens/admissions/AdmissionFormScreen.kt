/*
 * Shows and edits the admission form of one enquiry. It loads the enquiry by id, then hands it to
 * FormBody, which keeps every field value in one observable map keyed by field key. FieldEditor,
 * SubjectRow and ChipRow write edits straight into that map. AdmissionFormSpec turns the map into
 * progress counts, read-only copy rows and, on save, a validated entity that is merged with the
 * latest stored copy. The map is seeded once, when FormBody first composes, so saving re-reads
 * storage to keep changes made elsewhere, and printing builds a PDF off the main thread before
 * passing it to Printing.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.AdmissionFormPdf
import com.sollelor.juniorcollege.util.AdmissionFormSpec
import com.sollelor.juniorcollege.util.AdmissionFormSpec.Field
import com.sollelor.juniorcollege.util.AdmissionFormSpec.Kind
import com.sollelor.juniorcollege.util.Printing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The admission form for one enquiry. Fields start pre-filled from the enquiry, are edited section
 * by section (admin-only sections are shown to admins only), saved back to the enquiry and can be
 * printed as a pre-filled PDF. Signature, date and place are signed by hand on the printed form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdmissionFormScreen(
    navController: NavController,
    enquiryId: Long,
    userName: String,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application class is SollelorApp, whose
    // enquiryRepository both the load and the save use.
    val app = context.applicationContext as SollelorApp
    // This stays null until the lookup returns, and stays null if the repository returns null, so
    // the not-found text shows both while loading and for a missing id.
    val enquiry = remember { mutableStateOf<EnquiryEntity?>(null) }
    // Keyed on enquiryId, so the lookup runs again if the screen is reused with another id.
    LaunchedEffect(enquiryId) { enquiry.value = app.enquiryRepository.get(enquiryId) }

    // Pops back to the "enquiries" destination and keeps it on the stack; the toolbar button, the
    // system back key and a successful save all end here.
    val back: () -> Unit = { navController.popBackStack("enquiries", inclusive = false) }
    // Sends the system back key to the same destination instead of just the previous back-stack
    // entry.
    BackHandler { back() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("12th admission form") },
                navigationIcon = { IconButton(onClick = back) { Text("← Back") } },
                colors = sollelorTopBarColors(),
            )
        },
    ) { padding ->
        val e = enquiry.value
        if (e == null) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Enquiry not found", color = MaterialTheme.colorScheme.outline)
            }
        } else {
            // FormBody is composed only once an enquiry has loaded, so its remembered map is
            // seeded from real data rather than from null.
            FormBody(
                modifier = Modifier.padding(padding),
                enquiry = e,
                userName = userName,
                onSaved = back,
            )
        }
    }
}

/**
 * Holds the editable state of one enquiry's form and offers two views of it, editable section
 * cards or a read-only list that copies values. It also offers a save action and a print action,
 * and both validate through AdmissionFormSpec.applyTo first.
 */
@Composable
fun FormBody(
    modifier: Modifier,
    enquiry: EnquiryEntity,
    userName: String,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    val isAdmin = LocalIsAdmin.current

    // remember has no key, so the map is filled from the enquiry once; later recompositions keep
    // whatever the user typed.
    val values = remember {
        mutableStateMapOf<String, String>().apply { putAll(AdmissionFormSpec.initialValues(enquiry)) }
    }
    // Indices of expanded sections within the visible list; the first section starts open and
    // several may be open at once.
    val openSection = remember { mutableStateOf(setOf(0)) }
    // false shows the editable cards; true shows the read-only copy view.
    val helperMode = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var printing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    val sections = AdmissionFormSpec.visibleSections(isAdmin)
    // Both are recomputed on every recomposition, and edits to the snapshot map trigger one, so
    // the percentage follows each keystroke.
    val overall = AdmissionFormSpec.overall(values, isAdmin)

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(enquiry.studentName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Form ${overall.percent}% filled  (${overall.filled} of ${overall.total} required fields)",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Typed once — name, parent, mobile and address are the same as on the enquiry. " +
                "Signature, date and place are signed by hand on the printed form.",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(selected = !helperMode.value, onClick = { helperMode.value = false }, label = { Text("Fill here") })
            FilterChip(selected = helperMode.value, onClick = { helperMode.value = true }, label = { Text("Fill in SOS app") })
        }
        Spacer(Modifier.height(8.dp))

        if (helperMode.value) {
            // Read-only view grouped by section; tapping a line copies its value.
            val all = AdmissionFormSpec.plainText(values, isAdmin)
            OutlinedButton(
                onClick = { copy(context, all) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Copy all details") }
            Spacer(Modifier.height(6.dp))
            // Counts non-optional fields in the visible sections whose value is absent or blank;
            // for example, one blank field in one section and two in another give 3.
            val missing = sections.sumOf { s -> s.fields.count { !it.optional && values[it.key].orEmpty().isBlank() } }
            if (missing > 0) {
                Text(
                    "$missing required field(s) are still empty.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each entry destructures into a section title and a list of label–value pairs.
            AdmissionFormSpec.rows(values, isAdmin, false).forEach { (title, lines) ->
                Spacer(Modifier.height(10.dp))
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // Each row copies its own value when tapped, not the label.
                lines.forEach { (label, value) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { copy(context, value) }.padding(vertical = 5.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            label,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(value, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
                    }
                    HorizontalDivider()
                }
            }
            Text(
                "Tap a line to copy that value.",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // idx is the position in the filtered visible list, so the indices in openSection
            // refer to this list and shift if isAdmin changes the visible sections.
            sections.forEachIndexed { idx, section ->
                val prog = AdmissionFormSpec.progress(section, values)
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Toggles one index: from {0}, tapping the third card gives {0,
                                // 2}, and tapping the first card then gives {2}.
                                openSection.value =
                                    if (idx in openSection.value) openSection.value - idx else openSection.value + idx
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                section.title + if (section.adminOnly) "  (admin only)" else "",
                                Modifier.weight(1f),
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Sections with no counted fields show no count; the count turns to
                            // the primary colour only when every counted field is filled, for
                            // example 5/5.
                            Text(
                                if (prog.total == 0) "" else "${prog.filled}/${prog.total}",
                                color = if (prog.filled == prog.total && prog.total > 0)
                                    MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                            )
                        }
                        if (idx in openSection.value) {
                            Spacer(Modifier.height(8.dp))
                            section.fields.forEach { field ->
                                val slot = AdmissionFormSpec.subjectSlot(field.key)
                                when {
                                    // Marks keys are skipped here so that each subject appears
                                    // once, as a single SubjectRow.
                                    AdmissionFormSpec.isSubjectMarks(field.key) -> Unit  // shown beside the name in SubjectRow
                                    slot != null -> SubjectRow(slot, values)
                                    else -> FieldEditor(field, values)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Shows the last message set by either the save button or the print button.
        error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                if (saving) return@Button
                val applied = AdmissionFormSpec.applyTo(enquiry, values)
                val ready = applied.entity
                if (ready == null) {
                    // A null entity means validation failed, so its message is shown and nothing
                    // is written.
                    error = applied.error
                    return@Button
                }
                error = null
                saving = true
                scope.launch {
                    try {
                        // Re-read the stored enquiry so changes made elsewhere while the form was open
                        // survive, then apply only what this form changed.
                        val latest = app.enquiryRepository.get(ready.id)
                        // If the stored row is gone, the locally applied entity is saved as it is.
                        val merged = if (latest == null) ready else {
                            // The original enquiry is passed as the baseline that the current
                            // values are compared against before they are applied to the latest
                            // copy; a null entity means validation failed against that copy.
                            val m = AdmissionFormSpec.applyChanges(latest, enquiry, values)
                            val entity = m.entity
                            if (entity == null) {
                                error = m.error
                                // Returning from launch still runs the finally block, so the
                                // button is enabled again.
                                return@launch
                            }
                            // Combines the stored formJson with the one just built, so entries
                            // written elsewhere are kept alongside this form's.
                            entity.copy(formJson = AdmissionFormSpec.mergeJson(latest.formJson, entity.formJson))
                        }
                        app.enquiryRepository.save(merged)
                        // Navigation happens only after the save returns; any exception skips it
                        // and leaves the user on the form with a message. The save may resume off the
                        // main thread, where navigation cannot run.
                        withContext(Dispatchers.Main.immediate) { onSaved() }
                    } catch (e: Exception) {
                        // Falls back to the exception's own string when it has no message.
                        error = "Could not save: ${e.message ?: e}"
                    } finally {
                        // Runs on success, failure and early return alike, so the saving flag is
                        // always cleared.
                        saving = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) { Text(if (saving) "Saving…" else "Save form") }

        Spacer(Modifier.height(8.dp))
        // Validates with applyTo but saves nothing; the PDF is built from the original enquiry and
        // the live values, not from the applied entity.
        OutlinedButton(
            onClick = {
                val applied = AdmissionFormSpec.applyTo(enquiry, values)
                error = applied.error
                if (applied.entity != null) {
                    // Disables the button so that a second tap cannot start a parallel build.
                    printing = true
                    scope.launch {
                        try {
                            // The PDF is built on the IO dispatcher; printing continues on the
                            // caller's dispatcher once it returns.
                            val file = withContext(Dispatchers.IO) {
                                AdmissionFormPdf.build(app, enquiry, values, isAdmin)
                            }
                            // The print job name includes the student's name.
                            Printing.print(context, "admission-form-${enquiry.studentName}", file)
                        } catch (e: Exception) {
                            error = "Could not make the PDF: ${e.message ?: e}"
                        } finally {
                            printing = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !printing,
        ) { Text(if (printing) "Making the PDF…" else "Print the pre-filled form (PDF)") }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one field by its kind and writes changes straight into the shared map; any kind not listed
 * draws nothing.
 */
@Composable
fun FieldEditor(f: Field, values: MutableMap<String, String>) {
    val v = values[f.key].orEmpty()
    when (f.kind) {
        Kind.GENDER -> {
            Text(f.label, style = MaterialTheme.typography.labelLarge)
            // Tapping the chip that is already selected keeps it selected, so gender cannot be
            // cleared here, unlike the yes/no and category chips below.
            ChipRow(
                options = listOf("MALE" to "Male", "FEMALE" to "Female", "OTHER" to "Other"),
                selected = { it == v },
                onClick = { values[f.key] = it },
            )
            Spacer(Modifier.height(6.dp))
        }
        Kind.YESNO -> {
            Text(f.label, style = MaterialTheme.typography.labelLarge)
            ChipRow(
                options = listOf("YES" to "Yes", "NO" to "No"),
                selected = { it == v },
                onClick = { values[f.key] = if (it == v) "" else it },   // tap again to clear
            )
            Spacer(Modifier.height(6.dp))
        }
        Kind.CATEGORY -> {
            Text(f.label, style = MaterialTheme.typography.labelLarge)
            ChipRow(
                options = listOf("Gen", "SC", "ST", "OBC", "SEBC").map { it to it },
                selected = { it == v },
                onClick = { values[f.key] = if (it == v) "" else it },
            )
            Spacer(Modifier.height(6.dp))
        }
        Kind.EXAMS -> {
            Text(f.label, style = MaterialTheme.typography.labelLarge)
            // Several exams are stored as one comma-joined string: from "NEET,JEE", tapping JEE
            // gives "NEET", and tapping Other then gives "NEET,OTHER".
            val set = v.split(",").filter { it.isNotBlank() }.toSet()
            ChipRow(
                options = listOf("NEET" to "NEET", "JEE" to "JEE", "OTHER" to "Other"),
                selected = { it in set },
                onClick = { e -> values[f.key] = (if (e in set) set - e else set + e).joinToString(",") },
            )
            Spacer(Modifier.height(6.dp))
        }
        Kind.EXAMTYPE -> {
            Text("${f.label} (passed in)", style = MaterialTheme.typography.labelLarge)
            // A stored value that is not a preset is added as an extra chip, so it stays visible
            // and selected instead of disappearing.
            val presets = AdmissionFormSpec.EXAM_TYPES +
                ((listOf(v).filter { it.isNotBlank() && it !in AdmissionFormSpec.EXAM_TYPES }))
            ChipRow(
                options = presets.map { it to it },
                selected = { it == v },
                onClick = { values[f.key] = if (it == v) "" else it },
            )
            Spacer(Modifier.height(6.dp))
        }
        Kind.DATE -> {
            // DateField decides the text format written into the map.
            DateField(label = f.label, value = v, onChange = { values[f.key] = it }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
        }
        Kind.TEXT -> {
            // Matches keys made of "adn" plus one digit; their input keeps digits only, up to
            // four, so "12a345" becomes "1234".
            val isAdn = f.key.matches(Regex("^adn\\d$"))
            OutlinedTextField(
                value = v,
                onValueChange = {
                    values[f.key] = if (isAdn) it.filter { ch -> ch.isDigit() }.take(4) else it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(f.label) },
                placeholder = if (isAdn) { { Text("blank allowed") } } else null,
                singleLine = true,
                keyboardOptions = if (isAdn) KeyboardOptions(keyboardType = KeyboardType.Number)
                else KeyboardOptions.Default,
            )
            Spacer(Modifier.height(6.dp))
        }
        else -> {}
    }
}

@Composable
fun SubjectRow(n: Int, values: MutableMap<String, String>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = values["s${n}n"].orEmpty(),
            onValueChange = { values["s${n}n"] = it },
            modifier = Modifier.weight(3f),
            label = { Text("Subject $n name") },
            singleLine = true,
        )
        OutlinedTextField(
            value = values["s${n}m"].orEmpty(),
            onValueChange = { values["s${n}m"] = it },
            modifier = Modifier.weight(1.3f),
            label = { Text("Marks") },
            singleLine = true,
        )
    }
    Spacer(Modifier.height(6.dp))
}

// ── small local widgets ────────────────────────────────────────────────────────────────────────

@Composable
fun ChipRow(
    options: List<Pair<String, String>>,
    selected: (String) -> Boolean,
    onClick: (String) -> Unit,
) {
    // Scrolls sideways so that a long row of chips stays on one line.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The first value of each pair is what gets stored and compared; the second is what the
        // chip shows.
        options.forEach { (v, label) ->
            FilterChip(selected = selected(v), onClick = { onClick(v) }, label = { Text(label) })
        }
    }
}

/**
 * Puts the text on the clipboard as plain text labelled "admission form" and confirms it with a
 * short toast.
 */
fun copy(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("admission form", text))
    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
}
