/*
 * A Compose screen for entering one subject's marks for every student in a class, with Biology
 * entered as two papers. The screen builds a ClassMarksEntryViewModel from the app's repositories
 * and redraws from its StateFlows. Dropdown choices go to the pick methods, and each row edit goes
 * to setInput as a whole new GridInput. The save button calls save, and the ViewModel reports
 * results through message, which the screen shows as a snackbar. The top-level helpers build exam
 * labels, validate typed marks against an "out of" value, and format the combined Biology total.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.SubjectStream

/**
 * Per-class mark entry: pick exam, class, stream and subject, type marks for
 * each student of the class, mark absentees (AB), and save.
 *
 * • Only subjects belonging to the chosen stream are offered.
 * • "Out of" defaults: 100 for general subjects; Biology is two papers
 *   (Botany 50 + Zoology 50 by default).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClassMarksEntryScreen(navController: NavController, userName: String = "User") {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application class is SollelorApp, so this screen
    // only works inside that app.
    val app = context.applicationContext as SollelorApp
    // viewModel() keeps one instance per owner, so this initializer runs only when the ViewModel
    // is first created; a different userName on a later recomposition does not reach an existing
    // instance.
    val factory = viewModelFactory {
        initializer { ClassMarksEntryViewModel(app.studentRepository, app.examModuleRepository, app.masterRepository, app.auditRepository, userName) }
    }
    val vm: ClassMarksEntryViewModel = viewModel(factory = factory)
    // Each collectAsState subscribes to a ViewModel StateFlow, so any change to selections, rows,
    // inputs or lock state redraws the screen.
    val exams by vm.exams.collectAsState()
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val allSubjects by vm.allSubjects.collectAsState()
    val examId by vm.examId.collectAsState()
    val classId by vm.classId.collectAsState()
    val streamId by vm.streamId.collectAsState()
    val subjectId by vm.subjectId.collectAsState()
    val rows by vm.rows.collectAsState()
    val inputs by vm.inputs.collectAsState()
    val message by vm.message.collectAsState()
    val locked by vm.locked.collectAsState()
    val yearLocked by vm.yearLocked.collectAsState()
    val otherClass by vm.otherClass.collectAsState()
    val bioMode by vm.bioMode.collectAsState()
    val isAdmin = LocalIsAdmin.current
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever message changes, cancelling any snackbar still on screen. After
    // the snackbar is dismissed, the message is handed back to clearMessage so the next message
    // shows as a new change.
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); vm.clearMessage() } }

    // Subjects for the chosen stream only.
    val subjectsForStream = remember(streamId, streams, allSubjects) {
        // A stream id with no match in streams gives a null name, which is passed on to
        // SubjectStream.keyFor.
        val streamName = streams.firstOrNull { it.id == streamId }?.name
        val key = SubjectStream.keyFor(streamName)
        // When no key is found, for example before a stream is picked, the subject list is empty,
        // so no subject can be chosen until a known stream is selected.
        if (key == null) emptyList() else allSubjects.filter { SubjectStream.applies(it.stream, key) }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Exam Entry (Class)") }, navigationIcon = { BackNavIcon(navController) }, colors = sollelorTopBarColors()) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(modifier = Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The exam option text needs the class and stream lists, because examLabel turns the
            // exam's class and stream ids into names.
            LabeledDropdown("Exam", exams, examId, { examLabel(it, classes, streams) }, { it.id }, { vm.pickExam(it) }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledDropdown("Class", classes, classId, { it.name }, { it.id }, { vm.pickClass(it) }, modifier = Modifier.weight(1f))
                LabeledDropdown("Stream", streams, streamId, { it.name }, { it.id }, { vm.pickStream(it) }, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            // Subject options depend on the stream.
            LabeledDropdown("Subject", subjectsForStream, subjectId, { it.name }, { it.id }, { vm.pickSubject(it) }, modifier = Modifier.fillMaxWidth())

            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))

            // When locked is true, this banner appears and every field, AB chip and the save
            // button are disabled. The admin-override hint is dropped when the lock comes from
            // yearLocked.
            if (locked) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer) {
                    Text(
                        "🔒 Locked — marks for this exam and year can't be entered." +
                            if (yearLocked) "" else " Only admins can override.",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(10.dp))
                }
                Spacer(Modifier.height(8.dp))
            }

            // Mistake-prevention: warn if the exam belongs to a different class.
            otherClass?.let { s ->
                Text("Note: this exam is set for $s. Check you picked the right exam.",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }

            // Rows stay empty until the ViewModel has loaded students for the full selection, so
            // this prompt doubles as the "nothing loaded" state.
            if (rows.isEmpty()) {
                Text("Pick an exam, class, stream and subject.", color = MaterialTheme.colorScheme.outline)
            } else {
                Text("${rows.size} student(s)", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                if (bioMode) {
                    Spacer(Modifier.height(4.dp))
                    Text("Biology is entered as two papers, Botany and Zoology. Biology = Botany + Zoology; it is saved once both papers are entered (or absent).",
                        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(4.dp))
                rows.forEach { row ->
                    val input = inputs[row.studentId] ?: GridInput()
                    if (bioMode) {
                        // Biology: two papers, each with its own marks + AB, and a
                        // read-only combined Total.
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(row.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                                    Text("Roll ${row.rollNo}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                                }
                                Text(bioTotalText(input), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                            }
                            if (row.note.isNotEmpty()) {
                                Text(row.note, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                            }
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                OutlinedTextField(
                                    value = input.bot,
                                    onValueChange = { vm.setInput(row.studentId, input.copy(bot = it)) },
                                    modifier = Modifier.weight(1f), enabled = !input.botAbsent && !locked,
                                    label = { Text("Botany") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    singleLine = true,
                                )
                                // The chip flips botAbsent only; Botany marks already typed are
                                // kept while the paper is marked absent.
                                FilterChip(selected = input.botAbsent,
                                    onClick = { vm.setInput(row.studentId, input.copy(botAbsent = !input.botAbsent)) },
                                    label = { Text("AB") }, enabled = !locked)
                                OutlinedTextField(
                                    value = input.zoo,
                                    onValueChange = { vm.setInput(row.studentId, input.copy(zoo = it)) },
                                    modifier = Modifier.weight(1f), enabled = !input.zooAbsent && !locked,
                                    label = { Text("Zoology") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    singleLine = true,
                                )
                                FilterChip(selected = input.zooAbsent,
                                    onClick = { vm.setInput(row.studentId, input.copy(zooAbsent = !input.zooAbsent)) },
                                    label = { Text("AB") }, enabled = !locked)
                            }
                        }
                    } else {
                        // Outside Biology mode each student has a single marks field and one AB
                        // chip, and the common "out of" goes into each row's max.
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Column(modifier = Modifier.weight(1.6f)) {
                                Text(row.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                                Text("Roll ${row.rollNo}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                            }
                            OutlinedTextField(
                                value = input.marks,
                                onValueChange = { vm.setInput(row.studentId, input.copy(marks = it)) },
                                modifier = Modifier.weight(1f), enabled = !input.absent && !locked, label = { Text("Marks") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                            )
                            FilterChip(selected = input.absent, onClick = { vm.setInput(row.studentId, input.copy(absent = !input.absent)) },
                                label = { Text("AB") }, enabled = !locked)
                        }
                    }
                    HorizontalDivider()
                }
                Spacer(Modifier.height(16.dp))
                if (bioMode) {
                    // Per-paper "out of", applied to all rows.
                    val any = inputs.values.firstOrNull()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = any?.botMax ?: "50",
                            onValueChange = { v -> rows.forEach { r -> vm.setInput(r.studentId, (inputs[r.studentId] ?: GridInput()).copy(botMax = v)) } },
                            modifier = Modifier.weight(1f), enabled = !locked,
                            label = { Text("Botany out of") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                        )
                        OutlinedTextField(
                            value = any?.zooMax ?: "50",
                            onValueChange = { v -> rows.forEach { r -> vm.setInput(r.studentId, (inputs[r.studentId] ?: GridInput()).copy(zooMax = v)) } },
                            modifier = Modifier.weight(1f), enabled = !locked,
                            label = { Text("Zoology out of") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                        )
                    }
                } else {
                    // "Out of", applied to all rows.
                    val any = inputs.values.firstOrNull()?.max ?: "100"
                    OutlinedTextField(
                        value = any,
                        onValueChange = { v -> rows.forEach { r -> vm.setInput(r.studentId, (inputs[r.studentId] ?: GridInput()).copy(max = v)) } },
                        modifier = Modifier.fillMaxWidth(), enabled = !locked,
                        label = { Text("Out of (subject full marks)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Save only checks the lock here; any other checks on the entered marks happen
                // inside the ViewModel.
                Button(onClick = { vm.save() }, modifier = Modifier.fillMaxWidth(), enabled = !locked) { Text("Save All Marks") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Builds the exam dropdown text from the name, then the display date and the class and stream
 * names joined by " · ", then a lock mark. For example, class "FYJC" and stream "Science" with a
 * blank date give "Name — FYJC Science". Unknown ids and a blank date drop out, leaving just the
 * name, plus " 🔒" when the exam is locked.
 */
fun examLabel(ex: ExamEntity, classes: List<ClassEntity>, streams: List<StreamEntity>): String {
    val cls = classes.firstOrNull { it.id == ex.targetClassId }?.name
    val str = streams.firstOrNull { it.id == ex.targetStreamId }?.name
    val target = listOfNotNull(cls, str).joinToString(" ")
    val dt = if (ex.examDate.isBlank()) "" else FlexibleDate.toDisplay(ex.examDate)
    val parts = listOf(dt, target).filter { it.isNotBlank() }.joinToString(" · ")
    return ex.name + (if (parts.isNotEmpty()) " — $parts" else "") + (if (ex.locked) " 🔒" else "")
}

/**
 * Live validation for one mark input. Returns a human reason if it's invalid
 * (not a number, out of range, or a bad "out of"), or null if it's fine.
 * Blank marks are allowed and an absent row is always fine.
 */
fun markInputError(marks: String, max: String, absent: Boolean): String? {
    // An absent student is never checked, so a bad "out of" goes unreported for AB rows.
    if (absent) return null
    val m = marks.trim()
    if (m.isBlank()) return null // blank is valid
    // The number check runs before the out-of check, so "abc" against an out of "0" reports only
    // "is not a number".
    val v = m.toDoubleOrNull() ?: return "is not a number (\"$m\")"
    val mx = max.trim().toDoubleOrNull()
    // A blank, non-numeric, zero or negative "out of" is rejected only after the marks themselves
    // parse.
    if (mx == null || mx <= 0) return "has an invalid \"out of\" (\"${max.trim()}\")"
    // Both ends are inclusive: with max "100", "100" passes and "105" gives "must be between 0 and
    // 100 (entered 105)"; a max of "50.5" is shown as 50.5 through numStr.
    return if (v < 0 || v > mx) "must be between 0 and ${numStr(mx)} (entered $m)" else null
}

/** Validation reason for one Biology paper (Botany/Zoology); null when valid. */
fun bioPartInputError(marks: String, max: String, absent: Boolean): String? {
    val base = markInputError(marks, max, absent)
    if (base != null) return base
    // A blank, present paper is allowed. Any non-blank number reaching this point already passed
    // markInputError's out-of check, so the check below only changes the result for absent papers.
    if (!absent && marks.isBlank()) return null
    val mx = max.trim().toDoubleOrNull() ?: 0.0
    if (mx <= 0) return "has an invalid \"out of\" (\"${max.trim()}\")"
    return null
}

/**
 * The read-only combined Biology Total shown for one row, "score/outOf". It is
 * Botany + Zoology, an absent paper counting as 0; a fully-absent row shows
 * "Biology AB", and until both papers have a value or are absent it shows
 * "Biology —".
 */
fun bioTotalText(inp: GridInput): String {
    // An absent paper counts as 0; a blank or non-numeric present paper gives null, which stops
    // the total below.
    val b = if (inp.botAbsent) 0.0 else inp.bot.trim().toDoubleOrNull()
    val z = if (inp.zooAbsent) 0.0 else inp.zoo.trim().toDoubleOrNull()
    if (b == null || z == null) return "Biology —"
    // Both papers absent gives the AB label; one absent paper still gives a total, for example
    // absent Botany with Zoology "30" and both out of 50 gives "Biology 30/100".
    if (inp.botAbsent && inp.zooAbsent) return "Biology AB"
    val bm = inp.botMax.trim().toDoubleOrNull() ?: 0.0
    // Unparseable out-of values count as 0, so Botany "40" and Zoology "35" with maxes "50" and ""
    // show "Biology 75/50".
    val zm = inp.zooMax.trim().toDoubleOrNull() ?: 0.0
    return "Biology ${numStr(b + z)}/${numStr(bm + zm)}"
}

/**
 * Whole values print without a decimal part, so 75.0 gives "75" and 37.5 gives "37.5". Values
 * outside Long range fail the comparison after toLong clamps them, so they fall back to Double's
 * own text.
 */
fun numStr(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
