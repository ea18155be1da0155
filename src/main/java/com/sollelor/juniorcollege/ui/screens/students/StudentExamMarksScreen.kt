/*
 * Builds the screen where a teacher enters one student's marks for one exam, backed by a
 * StudentExamMarksViewModel that supplies every value as a StateFlow and takes edits back through
 * putInput and save. On each recomposition the screen recomputes totals, percentage and a result
 * label from the current inputs, so the summary card, the PDF export and the text share always
 * agree. Blank subjects leave the figures partial and turn the result into an "Incomplete" label.
 * A lock flag from the view model disables every edit control, and the save button, while still
 * showing the figures.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.rememberCoroutineScope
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
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.screens.reports.examDivision
import com.sollelor.juniorcollege.ui.theme.ExamChip
import com.sollelor.juniorcollege.ui.theme.TotalOrange
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.BioParts
import com.sollelor.juniorcollege.util.ExamRules
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentExamMarksScreen(navController: NavController, studentId: Long, examId: Long, userName: String = "User") {
    val context = LocalContext.current
    val pdfScope = rememberCoroutineScope()
    // The cast assumes the application class is SollelorApp, since the view model's repositories are
    // taken from it.
    val app = context.applicationContext as SollelorApp
    // viewModel() returns the instance already held by the current owner when there is one, so the
    // initializer and its studentId, examId and userName only take effect when the instance is
    // first created.
    val viewModel: StudentExamMarksViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                StudentExamMarksViewModel(
                    app.studentRepository, app.examModuleRepository,
                    app.masterRepository, app.auditRepository,
                    userName, studentId, examId
                )
            }
        }
    )
    // Each collected state triggers recomposition on change, and the totals below are rebuilt from
    // inputs and subjects every time.
    val student by viewModel.student.collectAsState()
    val classStream by viewModel.classStream.collectAsState()
    val subjects by viewModel.subjects.collectAsState()
    val examName by viewModel.examName.collectAsState()
    val inputs by viewModel.inputs.collectAsState()
    val savedMessage by viewModel.savedMessage.collectAsState()
    val college by viewModel.college.collectAsState()
    val locked by viewModel.locked.collectAsState()
    val passPct by viewModel.passPercent.collectAsState()
    val grace by viewModel.graceMarks.collectAsState()
    val bioBreakup by viewModel.bioBreakup.collectAsState()
    val isAdmin = LocalIsAdmin.current

    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message, so a new text relaunches the effect; showSnackbar suspends until the
    // bar is dismissed, and clearing afterwards resets the key to null so an identical later
    // message shows again.
    LaunchedEffect(savedMessage) {
        savedMessage?.let { snackbar.showSnackbar(it); viewModel.clearMessage() }
    }

    // Running totals - only blank (untyped) subjects are skipped; ABSENT counts as 0 of its max.
    var obtained = 0.0
    var maxTotal = 0.0
    var blankCount = 0
    // Only non-blank subjects go into this list, so the review check sees the same subjects as the
    // totals.
    val countedMarks = java.util.ArrayList<ExamRules.SubjectMark>()
    subjects.forEach { subject ->
        val m = inputs[subject.id] ?: MarkInput()
        if (!m.isBlankMark()) {
            // An empty or unparsable "Out of" box counts as 100.
            val max = m.max.toDoubleOrNull() ?: 100.0
            // For example, marks "45" out of "50" add 45 and 50; an absent subject out of "100"
            // adds 0 and 100; a third, blank subject adds nothing, giving 45 / 150 = 30.0%.
            val got = if (m.absent) 0.0 else m.marks.trim().toDoubleOrNull() ?: 0.0
            maxTotal += max
            obtained += got
            // The absent flag travels with the mark so ExamRules can tell an absence from a typed
            // zero.
            countedMarks += ExamRules.SubjectMark(got, max, m.absent)
        } else {
            blankCount++
        }
    }
    // With every subject blank, maxTotal stays 0 and the percentage is reported as 0 rather than
    // dividing by zero.
    val percent = if (maxTotal > 0) obtained * 100.0 / maxTotal else 0.0

    // Grace marks are capped at the maximum and only feed the review check.
    val gradeObtained = if (maxTotal > 0) (obtained + grace).coerceAtMost(maxTotal) else obtained
    // For example, 140 of 150 with 15 grace gives 155, capped to 150, so gradePercent is 100 while
    // the displayed percent stays at 93.3.
    val gradePercent = if (maxTotal > 0) 100.0 * gradeObtained / maxTotal else 0.0
    // Figures are shown whenever subjects are typed; "Incomplete" applies only to the headline.
    val reviewFlag = blankCount == 0 &&
        ExamRules.reviewNeeded(examName, passPct, countedMarks, gradePercent)
    // The division is always computed from the raw percent, never from the grace-adjusted one.
    val scoreDivision = division(percent, passPct)
    // The branches are checked in order, so a blank subject always wins; in the 45 / 150 example
    // with one blank subject this reads "Incomplete (2 of 3 subjects)".
    val result = when {
        blankCount > 0 -> "Incomplete (${subjects.size - blankCount} of ${subjects.size} subjects)"
        // When review is needed and the raw division is "Fail", only "Review needed" is shown; any
        // other division keeps its name with the suffix.
        reviewFlag && scoreDivision == "Fail" -> "Review needed"
        reviewFlag -> "$scoreDivision \u2014 Review needed"
        else -> scoreDivision
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Marks Entry")
                        // The exam name line is dropped while the name is blank, for instance
                        // before it has loaded.
                        if (examName.isNotBlank()) {
                            Text(examName, style = MaterialTheme.typography.labelMedium, color = ExamChip)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        pdfScope.launch {
                            // Runs in a coroutine from the remembered scope, which is cancelled if
                            // the screen leaves composition; the totals row reuses the same
                            // obtained, maxTotal, percent and result as the on-screen card.
                            exportPdfAndShare(
                                context = context,
                                collegeName = college?.first?.toString() ?: "",
                                title = "Mark Sheet - $examName",
                                meta = listOfNotNull(student?.let { "${it.studentName}  (Roll ${it.rollNo})" },
                                    classStream.takeIf { it.isNotBlank() }),
                                columns = listOf("Subject" to 42f, "Marks" to 14f, "Out of" to 12f, "" to 24f),
                                rows = subjects.map { subject ->
                                    val m = inputs[subject.id] ?: MarkInput()
                                    // Cell text follows the same order as the share text: absent
                                    // first, then blank as "-", else the number without a trailing
                                    // ".0".
                                    val cell = when {
                                        m.absent -> "ABSENT"
                                        m.isBlankMark() -> "-"
                                        else -> trimNum(m.marks.trim().toDoubleOrNull() ?: 0.0)
                                    }
                                    // The "Out of" cell uses the same 100 default as the totals,
                                    // so the sheet's columns add up to the TOTAL row.
                                    val outOf = trimNum(m.max.toDoubleOrNull() ?: 100.0)
                                    listOf(subject.name, cell, outOf, "")
                                },
                                totalsRow = listOf(
                                    "TOTAL  ($result)", trimNum(obtained), trimNum(maxTotal),
                                    "${"%.1f".format(percent)}%"
                                ),
                                signature = "Class Teacher", fileBaseName = "marks_${student?.rollNo ?: ""}"
                            )
                        }
                    }) {
                        Icon(Icons.Default.PictureAsPdf, contentDescription = "Download PDF")
                    }
                    IconButton(onClick = {
                        shareAsText(context, "Mark Sheet - $examName",
                            markSheetText(college.first, student, classStream, examName, subjects, inputs,
                                obtained, maxTotal, percent, result, bioBreakup))
                    }) {
                        Icon(Icons.Default.Share, contentDescription = "Share")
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
                .padding(16.dp)
        ) {
            // Nothing is drawn for the name until the student has loaded.
            student?.let {
                Text("${it.studentName}  •  Roll ${it.rollNo}", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
            }

            // With no subjects the entry cards, summary and save button are all skipped.
            if (subjects.isEmpty()) {
                Text(
                    "No subjects assigned. Assign subjects from the Exam Section screen first.",
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                // The banner only explains the lock; the controls below read the same flag to
                // disable themselves.
                if (locked) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.errorContainer
                    ) {
                        Text(
                            "🔒 Results are locked at your college - marks can't be added or changed.",
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                }

                subjects.forEach { subject ->
                    val m = inputs[subject.id] ?: MarkInput()
                    // Subjects matched by BioParts get a read-only total box and a breakup line
                    // instead of free typing.
                    val isBio = BioParts.appliesTo(subject.name)
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                            // Typed text is filtered to digits and dots, so "4a5" is stored as
                            // "45"; "1.2.3" survives the filter but fails to parse, so isBlankMark
                            // treats the subject as blank. The box is disabled while absent or
                            // locked, and marks edits pass take as true only for non-biology
                            // subjects.
                            OutlinedTextField(
                                value = m.marks,
                                onValueChange = {
                                    val take = !isBio
                                    viewModel.putInput(subject.id, m.copy(marks = it.filter { c -> c.isDigit() || c == '.' }), take)
                                },
                                enabled = !m.absent && !locked,
                                readOnly = isBio,
                                label = { Text(subject.name) },
                                placeholder = { if (m.absent) Text("-") },
                                singleLine = true,
                                supportingText = if (isBio) {
                                    { Text("Auto = Botany total + Zoology total (tap to view parts)") }
                                } else null,
                                trailingIcon = if (isBio) {
                                    { if (bioBreakup.contains(subject.id)) Text("filled from parts") }
                                } else null,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                modifier = Modifier.fillMaxWidth()
                            )
                            // The breakup text from the view model is shown under the box only
                            // when an entry exists for this subject.
                            if (isBio && bioBreakup.contains(subject.id)) {
                                Text(
                                    bioBreakup[subject.id].orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = TotalOrange
                                )
                            }
                            // The three clearly distinct options: marks / absent.
                            // "Not entered" means leaving the box empty.
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(vertical = 2.dp)) {
                                // Toggling either way clears the marks, so switching absent off
                                // leaves an empty box rather than restoring old digits, and the
                                // subject then counts as blank.
                                FilterChip(
                                    selected = m.absent,
                                    onClick = {
                                        viewModel.putInput(subject.id,
                                            if (m.absent) m.copy(absent = false, marks = "") else m.copy(absent = true, marks = ""),
                                            take = false)
                                    },
                                    enabled = !locked,
                                    label = { Text("Absent") }
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Out of", style = MaterialTheme.typography.bodySmall)
                                // The "Out of" box stays editable while absent, because an absent
                                // subject still adds its maximum to the total.
                                OutlinedTextField(
                                    value = m.max,
                                    onValueChange = {
                                        viewModel.putInput(subject.id, m.copy(max = it.filter { c -> c.isDigit() || c == '.' }), take = false)
                                    },
                                    enabled = !locked,
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    modifier = Modifier.weight(1f).padding(start = 8.dp)
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // These figures appear even with blank subjects, covering only the typed ones,
                // while the result line carries the Incomplete label.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Total: ${trimNum(obtained)} / ${trimNum(maxTotal)}", fontWeight = FontWeight.SemiBold)
                        Text("Percentage: ${"%.1f".format(percent)}%")
                        Text("Result: $result", fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Save is delegated entirely to the view model; its outcome comes back through
                // savedMessage and the snackbar above.
                Button(
                    onClick = { viewModel.save() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !locked
                ) {
                    Text("Save Marks")
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Whole numbers without a trailing ".0". */
fun trimNum(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/**
 * Passes the constant true as examDivision's third argument, so every caller in this file gets the
 * same form of division label.
 */
fun division(percent: Double, passPercent: Double): String = examDivision(percent, passPercent, true)

/** Not absent and no number typed. */
fun MarkInput.isBlankMark(): Boolean = !absent && marks.trim().toDoubleOrNull() == null

/** Plain-text mark sheet for sharing, headed with [collegeName] as the PDF is. */
fun markSheetText(
    collegeName: String,
    student: StudentEntity?,
    classStream: String,
    examName: String,
    subjects: List<SubjectEntity>,
    inputs: Map<Long, MarkInput>,
    obtained: Double,
    maxTotal: Double,
    percent: Double,
    result: String,
    bioBreakup: Map<Long, String>
): String = buildString {
    // Fixed-width layout for monospaced viewing: the 46-dash rule frames each section and columns
    // are aligned by padding rather than tabs.
    val rule = "-".repeat(46)
    appendLine("        $collegeName")
    appendLine("                   MARK SHEET")
    appendLine(rule)
    appendLine("Exam    : $examName")
    appendLine("Student : ${student?.studentName ?: "-"}")
    // Missing student fields print as "-", so the sheet can be built before the student loads.
    appendLine("Roll No : ${student?.rollNo ?: "-"}    Adm No : ${student?.admissionNo ?: "-"}")
    if (classStream.isNotBlank()) {
        appendLine("Class   : $classStream")
    }
    appendLine(rule)
    appendLine("Subject                       Marks      Out of")
    appendLine(rule)
    // Rows follow the subjects list order, matching the PDF and the on-screen cards.
    subjects.forEach { subject ->
        val m = inputs[subject.id] ?: MarkInput()
        // An absent subject prints "ABSENT" even though its max still counts in the TOTAL line.
        val mk = when {
            m.absent -> "ABSENT"
            m.isBlankMark() -> "-"
            else -> trimNum(m.marks.trim().toDoubleOrNull() ?: 0.0)
        }
        val mx = trimNum(m.max.toDoubleOrNull() ?: 100.0)
        // The name is cut to 28 characters and padded to 29, so at least one space always
        // separates it from the marks column; marks are padded to 11, so "ABSENT" is followed by
        // five spaces before the maximum.
        appendLine(subject.name.take(28).padEnd(29) + mk.padEnd(11) + mx)
        // A non-empty breakup goes on its own indented line under the subject, trimmed so stray
        // spaces don't break the indent.
        bioBreakup[subject.id]?.takeIf { it.isNotEmpty() }?.let { appendLine("  " + it.trim()) }
    }
    appendLine(rule)
    // Total and maximum use the same padding as the subject rows, so they line up under the Marks
    // and Out of columns.
    appendLine("TOTAL".padEnd(29) + trimNum(obtained).padEnd(11) + trimNum(maxTotal))
    // The percentage uses one decimal place, the same format as the screen and the PDF.
    appendLine("PERCENTAGE".padEnd(29) + "%.1f".format(percent) + "%")
    appendLine("RESULT".padEnd(29) + result)
    appendLine(rule)
    appendLine()
    appendLine()
    // The blank lines above leave room for handwritten signatures over these two lines.
    appendLine("____________________        ____________________")
    appendLine("  Class Teacher                   Principal")
}
