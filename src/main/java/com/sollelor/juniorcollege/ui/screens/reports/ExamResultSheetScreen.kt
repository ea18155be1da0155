/*
 * Renders an exam result sheet screen, along with the helpers that format its rows for display,
 * parent messages and plain text. The composable builds its ViewModel from the application's
 * repositories and collects its flows of dropdown options, selections, the generated sheet, a
 * loading flag and one-shot messages. Each dropdown change stores the new id and then asks the
 * ViewModel to generate again. The sheet is drawn either student-wise in the ViewModel's row order
 * or subject-wise sorted by percentage. Three dialogs, opened by local flags, pass rank cards,
 * mark registers and per-parent messages to the print, spreadsheet and share utilities once the
 * ViewModel's callbacks return data.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.dao.ExamMarkLine
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.theme.ComplianceGreen
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import java.util.Locale

/** Exam result sheet: exam, class and stream dropdowns and a row per student. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExamResultSheetScreen(navController: NavController) {
    // Context is captured once and used for toasts and share calls from click handlers and
    // ViewModel callbacks.
    val ctx = LocalContext.current
    // The cast requires the application class to be SollelorApp, the only source of the repositories
    // handed to the ViewModel.
    val app = ctx.applicationContext as SollelorApp
    // The factory runs only when the current ViewModelStoreOwner has no instance yet, so the
    // repositories are bound once and the ViewModel, with its selections and sheet, outlives
    // recompositions and configuration changes.
    val vm: ExamResultSheetViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ExamResultSheetViewModel(app.studentRepository, app.examModuleRepository, app.masterRepository) }
        },
    )
    // Every StateFlow is collected here, so any emission from the ViewModel recomposes the screen;
    // a null sheet means nothing has been generated for the current selection.
    val exams by vm.exams.collectAsState()
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val examId by vm.examId.collectAsState()
    val classId by vm.classId.collectAsState()
    val streamId by vm.streamId.collectAsState()
    val sheet by vm.sheet.collectAsState()
    val loading by vm.loading.collectAsState()
    // These four flags use plain remember state, so open dialogs and the chosen layout reset to
    // closed and student-wise when the activity is recreated.
    val showRank = remember { mutableStateOf(false) }
    val showRegister = remember { mutableStateOf(false) }
    val showShareDialog = remember { mutableStateOf(false) }
    val subjectWise = remember { mutableStateOf(false) }
    val msg by vm.message.collectAsState()
    // The effect restarts whenever msg changes, and clearing it after the toast sets it back to
    // null, so the same text sent again later still shows a new toast.
    LaunchedEffect(msg) {
        msg?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            vm.clearMessage()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                colors = sollelorTopBarColors(),
                title = { Text("Exam Result Sheet") },
                navigationIcon = { IconButton({ navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } },
                actions = {
                    ExamResultSheetTopActions(vm.sheet.collectAsState(), showRegister, vm.examId.collectAsState(), showRank, vm, ctx, showShareDialog)
                },
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                // Each selection stores the id before calling generate, so the generate call runs
                // after the new choice is set.
                LabeledDropdown("Exam", exams, examId, { it.name }, { it.id }, {
                    vm.setExamId(it)
                    vm.generate()
                }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Class and stream options are pairs whose first item is the id and second the
                    // label shown.
                    LabeledDropdown("Class", classes, classId, { it.second }, { it.first }, {
                        vm.setClassId(it)
                        vm.generate()
                    }, Modifier.weight(1f))
                    LabeledDropdown("Stream", streams, streamId, { it.second }, { it.first }, {
                        vm.setStreamId(it)
                        vm.generate()
                    }, Modifier.weight(1f))
                }
            }
            HorizontalDivider()
            // The spinner is drawn above the content rather than in place of it, so an existing
            // sheet stays visible beneath it while loading; with no sheet only the spinner shows,
            // because the next branch requires !loading.
            if (loading) Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
            when {
                sheet == null && !loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("Pick an exam, class and stream", color = MaterialTheme.colorScheme.outline)
                }
                sheet != null -> {
                    // sheet is a delegated property and cannot be smart-cast, so it is copied once
                    // into s.
                    val s = sheet!!
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Switches between the student-wise and subject-wise layouts
                        item {
                            // Toggling only flips local state, and both layouts read the same
                            // sheet, so switching needs no regeneration.
                            TextButton({ subjectWise.value = !subjectWise.value }) {
                                Text(if (subjectWise.value) "By student" else "Subject-wise")
                            }
                        }
                        if (subjectWise.value) {
                            // ── Subject-wise Result Sheet (students as rows, subjects as columns) ──
                            // Column order comes from the first item of each s.subjects pair,
                            // and the header and every row iterate this same list so their
                            // cells line up.
                            val subs = s.subjects.map { it.first }
                            val subColW = 60.dp
                            item {
                                Text("${s.examName} (Subject-wise)", fontWeight = FontWeight.Bold)
                                Text("${s.groupLabel} — ${s.summary}", style = MaterialTheme.typography.labelSmall)
                                Spacer(Modifier.height(4.dp))
                                Row(
                                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(vertical = 6.dp, horizontal = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("Roll", Modifier.width(40.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                    Text("Student", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                    // Headers show only the first three characters of each subject
                                    // name; "Chemistry" becomes "Che", so two subjects sharing a
                                    // prefix get identical headers.
                                    subs.forEach { Text(it.take(3), Modifier.width(subColW), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }
                                    Text("Tot.", Modifier.width(44.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                                    Text("%", Modifier.width(34.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                                    Text("Div", Modifier.width(50.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                                    Text("Rslt", Modifier.width(44.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                                    Spacer(Modifier.width(1.dp))
                                }
                                HorizontalDivider()
                            }
                            // This layout orders rows by percentage, highest first, while the
                            // student-wise layout keeps the ViewModel's order; rows with equal
                            // percent keep their relative order because the sort is stable.
                            val sList = s.rows.sortedByDescending { it.percent }
                            // Keys are enrollmentId, which must be unique within the sheet, since
                            // LazyColumn throws on duplicate keys.
                            itemsIndexed(sList, key = { _, r -> r.enrollmentId }) { idx, r ->
                                val bgc = if (idx % 2 == 0) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.surfaceVariant
                                Row(
                                    Modifier.fillMaxWidth().background(bgc).padding(vertical = 5.dp, horizontal = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(r.rollNo, Modifier.width(40.dp), style = MaterialTheme.typography.labelSmall)
                                    Text(r.name, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Built per row from the row's subject-to-mark pairs; if a
                                    // subject appears twice, the later pair wins.
                                    val marksMap = r.lines.associate { it.first to it.second }
                                    subs.forEach { sub ->
                                        val v = marksMap[sub]
                                        // A subject with no pair or an empty mark string shows a
                                        // dash, so missing subjects don't shift the columns.
                                        Text(if (v != null && v.isNotEmpty()) v else "—", Modifier.width(subColW), style = MaterialTheme.typography.labelSmall)
                                    }
                                    // trim drops a trailing ".0", so 412.0 shows as "412" and
                                    // 412.5 stays "412.5"; rows without entered marks show "0"
                                    // instead of a total.
                                    Text(if (r.entered) trim(r.obtained) else "0", Modifier.width(44.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                                    // The percentage is formatted to one decimal, so 67.456 shows
                                    // as "67.5"; this cell and the next two are green when percent
                                    // reaches the row's pass percent and use the error color otherwise.
                                    Text("${String.format("%.1f", r.percent)}", Modifier.width(34.dp), fontWeight = FontWeight.SemiBold, color = if (r.percent >= r.passPercent) ComplianceGreen else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                                    Text(r.division, Modifier.width(50.dp), fontWeight = FontWeight.SemiBold, color = if (r.percent >= r.passPercent) ComplianceGreen else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                                    Text(r.result, Modifier.width(44.dp), fontWeight = FontWeight.SemiBold, color = if (r.percent >= r.passPercent) ComplianceGreen else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                                    Spacer(Modifier.width(1.dp))
                                }
                            }
                        } else {
                        // ── "Result Sheet" — student-wise, one combined result per student ──
                        item {
                            // The student-wise header has its own column widths, which the data
                            // rows below repeat so their cells align.
                            Text(s.examName, fontWeight = FontWeight.Bold)
                            Text("${s.groupLabel} — ${s.summary}", style = MaterialTheme.typography.labelSmall)
                            Spacer(Modifier.height(4.dp))
                            Row(
                                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer)
                                    .padding(vertical = 6.dp, horizontal = 8.dp),
                            ) {
                                Text("Roll", Modifier.width(42.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                Text("Student", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                Text("Tot.", Modifier.width(56.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                Text("%", Modifier.width(44.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                Text("Div", Modifier.width(56.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                Text("Result", Modifier.width(50.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                            }
                            HorizontalDivider()
                        }
                        // fail is possible only when marks are entered, so rows without marks are
                        // never shown as failed; with passPercent 33, a percent of 32.9 counts as
                        // a fail here.
                        itemsIndexed(s.rows, key = { _, r -> r.enrollmentId }) { idx, r ->
                            val fail = r.entered && r.percent < r.passPercent
                            // The background is chosen in priority order: rows without marks
                            // first, then failing rows with a fixed fill color, then white for the
                            // rest.
                            val rowBg = when {
                                !r.entered -> MaterialTheme.colorScheme.surfaceVariant
                                fail -> androidx.compose.ui.graphics.Color(0xFFFFFDE7)
                                else -> androidx.compose.ui.graphics.Color.White
                            }
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(rowBg)
                                    .padding(vertical = 7.dp, horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(r.rollNo, Modifier.width(42.dp), style = MaterialTheme.typography.labelSmall)
                                // Names here use bodySmall with no line limit, so long names can
                                // wrap and make the row taller.
                                Text(r.name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                if (r.entered) {
                                    // Shows obtained over the maximum, so 412.0 and 600.0 render
                                    // as "412/600".
                                    Text(
                                        "${trim(r.obtained)}/${trim(r.maxTotal)}",
                                        Modifier.width(56.dp), style = MaterialTheme.typography.labelSmall,
                                    )
                                    Text(
                                        "${String.format("%.1f", r.percent)}%",
                                        Modifier.width(44.dp), fontWeight = FontWeight.SemiBold,
                                        color = if (fail) MaterialTheme.colorScheme.error else ComplianceGreen,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    Text(
                                        r.division,
                                        Modifier.width(56.dp), fontWeight = FontWeight.SemiBold,
                                        color = if (fail) MaterialTheme.colorScheme.error else ComplianceGreen,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    Text(
                                        r.result,
                                        Modifier.width(50.dp), fontWeight = FontWeight.SemiBold,
                                        color = if (fail) MaterialTheme.colorScheme.error else ComplianceGreen,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                } else {
                                    // Without marks, the total column says so and the spacer
                                    // reserves room where the %, division and result cells would
                                    // be.
                                    Text("not entered", Modifier.width(56.dp), style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.outline)
                                    Spacer(Modifier.width(88.dp))
                                }
                            }
                        }
                    }
                }
                }
            }
        }
    }

    // The dialogs are placed after the Scaffold so they draw over it whichever layout is showing.
    if (showRank.value) {
        AlertDialog(
            onDismissRequest = { showRank.value = false },
            confirmButton = {
                androidx.compose.material3.TextButton({
                    // The click reads the ViewModel's current value directly rather than the
                    // collected state; the icon is hidden without an exam, but this check guards
                    // the call anyway.
                    if (vm.examId.value == null) {
                        Toast.makeText(ctx, "Pick an exam first", Toast.LENGTH_SHORT).show()
                    } else vm.printRankCards { pages ->
                        showRank.value = false
                        // printRankCards returns pages through a callback, and the dialog closes
                        // first; an empty list gives a toast, and otherwise rankCardsHtml turns
                        // the pages into HTML shared under a name built from vm.examName.
                        if (pages.isEmpty()) Toast.makeText(ctx, "No marks entered for this exam", Toast.LENGTH_LONG).show()
                        else com.sollelor.juniorcollege.util.ResultPrint.shareHtml(ctx, "RankCards-${vm.examName}", rankCardsHtml(vm.examName, pages))
                    }
                }) { Text("Share / print") }
            },
            dismissButton = { androidx.compose.material3.TextButton({ showRank.value = false }) { Text("Close") } },
            title = { Text("Rank Cards") },
            text = { Text("Cumulative — every student's marks across ALL exams so far (summed), with each student's overall rank and result in their class, as a print/PDF sheet. To compare students across classes instead, use the Class Topper Sheet.") },
        )
    }

    // The register dialog offers two spreadsheet exports and one printable HTML export.
    if (showRegister.value) {
        AlertDialog(
            onDismissRequest = { showRegister.value = false },
            confirmButton = {
                androidx.compose.material3.TextButton({ showRegister.value = false }) { Text("Close") }
            },
            title = { Text("Mark Register") },
            text = {
                Column {
                    Text(
                        "Every student in roll order with each subject's marks, total, %, division and result. " +
                            "“All classes” gives one Excel file: a summary sheet, then one sheet per class.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    // ready uses the collected classId and streamId; "This class" stays disabled
                    // until it is true, while "All classes" and Go do not depend on it.
                    val ready = classId != null && streamId != null
                    // "This class" passes the current class id, and a null file from the callback
                    // closes the dialog and shows a toast instead of sharing.
                    OutlinedButton(
                        onClick = {
                            vm.markRegisterXlsx(onlyClassId = vm.classId.value) { file ->
                                showRegister.value = false
                                if (file == null) Toast.makeText(ctx, "No students for this class", Toast.LENGTH_LONG).show()
                                else com.sollelor.juniorcollege.util.Xlsx.share(ctx, file)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = ready,
                    ) { Text("This class") }
                    // Passing null for onlyClassId asks for every class, and a null file again
                    // means there was nothing to share.
                    OutlinedButton(
                        onClick = {
                            vm.markRegisterXlsx(onlyClassId = null) { file ->
                                showRegister.value = false
                                if (file == null) Toast.makeText(ctx, "No students found", Toast.LENGTH_LONG).show()
                                else com.sollelor.juniorcollege.util.Xlsx.share(ctx, file)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("All classes (one workbook, a sheet each)") }
                    // Go checks for an exam itself because ready does not gate it; the shared file
                    // name ends in the class id, or in "all" when no class is chosen.
                    Button(
                        onClick = {
                            if (vm.examId.value == null) {
                                Toast.makeText(ctx, "Pick an exam first", Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            vm.printMarkRegister { pages ->
                                showRegister.value = false
                                if (pages.isEmpty()) Toast.makeText(ctx, "No students for this exam", Toast.LENGTH_LONG).show()
                                else com.sollelor.juniorcollege.util.ResultPrint.shareHtml(
                                    ctx, "MarkRegister-${vm.examName}-${vm.classId.value ?: "all"}", markRegisterHtml(pages),
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Go") }
                    if (!ready) {
                        Text(
                            "Pick a class and stream for “This class”.",
                            color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            },
        )
    }

    // Copying sheet into a local lets the null check below smart-cast.
    val s = sheet
    if (showShareDialog.value && s != null) {
        // Only rows with entered marks are offered for sharing; the list given to shareResult's
        // callback only decides whether the dialog opens.
        val pending = s.rows.filter { it.entered }
        ShareResultDialog(s.examName, pending, ctx) { showShareDialog.value = false }
    }
}

/**
 * Picks a division band from a percentage, and a passPercent of zero or less falls back to 33.
 * With a pass mark of 33, 72 gives "First", 50 gives "Second", 40 gives "Third" and 20 gives
 * "Fail"; withWord turns 50 into "Second Division" but leaves "Fail" bare.
 */
fun examDivision(pct: Double, passPercent: Double, withWord: Boolean = false): String {
    val pass = if (passPercent > 0.0) passPercent else 33.0
    val b = when {
        // Fail is tested first, so a pass mark above a band's floor takes precedence over it: with
        // passPercent 50, a 47 is "Fail", not "Second".
        pct < pass -> "Fail"
        pct >= 60.0 -> "First"
        pct >= 45.0 -> "Second"
        else -> "Third"
    }
    return if (withWord && b != "Fail") "$b Division" else b
}

/** Whole numbers without a trailing ".0". */
fun trim(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/** Lines of the given subjects only (matched case-insensitively); all lines when no subjects are given. */
fun countedLines(ls: List<ExamMarkLine>, mine: Set<String>?): List<ExamMarkLine> =
    if (mine.isNullOrEmpty()) ls
    else ls.filter { it.subjectName.trim().lowercase(Locale.ROOT) in mine }

/** How many of the given subjects have a mark line. */
fun ownDoneCount(ls: List<ExamMarkLine>, mine: Set<String>?): Int {
    // Null or empty means no subjects are assigned, so the count is zero rather than all done.
    if (mine.isNullOrEmpty()) return 0
    // Only the line names are trimmed and lowercased here, so the entries in mine must already be
    // lowercase to match; several lines for one subject count once because they collapse into the
    // set.
    val got = ls.map { it.subjectName.trim().lowercase(Locale.ROOT) }.toSet()
    // Counts assigned subjects rather than lines, so the result never exceeds the size of mine;
    // mine {physics, chemistry} with a single "Physics " line gives 1.
    return mine.count { it in got }
}

/**
 * Builds the parent text for one row. Incomplete rows report how many subjects have marks instead
 * of totals. Complete rows give obtained/max, the percent to one decimal, the division with
 * "Division" added unless it is Fail, and the result, as in "412/600 (68.7%) — First Division —
 * …".
 */
fun resultMessage(examName: String, r: ResultRow): String =
    if (r.incomplete) {
        "Dear Parent, ${r.name}'s (Roll ${r.rollNo}) result for $examName is not complete yet: " +
            "marks are entered for ${r.ownDone} of ${r.ownTotal} subjects. Thank you."
    } else {
        "Dear Parent, ${r.name}'s (Roll ${r.rollNo}) result for $examName: " +
            "${trim(r.obtained)}/${trim(r.maxTotal)} (${String.format("%.1f", r.percent)}%) — " +
            "${examDivision(r.percent, r.passPercent, true)} — ${r.result}. Thank you."
    }

/**
 * Lists each row with a Send button that passes the parent message and the row's phone to
 * SharePdf.share. sentIds lives only while the dialog is composed, so closing and reopening resets
 * every button to Send.
 */
@Composable
fun ShareResultDialog(examName: String, pending: List<ResultRow>, context: Context, onDismiss: () -> Unit) {
    val sentIds = remember { mutableStateOf(setOf<Long>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.material3.TextButton(onDismiss) { Text("Done") }
        },
        title = { Text("Share result (${sentIds.value.size} of ${pending.size} sent)") },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                // Rows are keyed by enrollmentId but marked sent by studentId, so two enrollments
                // of one student both show as sent after a single send.
                items(pending, key = { it.enrollmentId }) { r ->
                    val done = r.studentId in sentIds.value
                    // The message is rebuilt from the row on each recomposition, so it always
                    // matches the figures shown beside it.
                    val msg = resultMessage(examName, r)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                if (r.incomplete) "${r.name}  ·  not complete" else r.name,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Incomplete rows show how many subjects are entered instead of the
                            // result, total and percent.
                            Text(
                                if (r.incomplete) "${r.ownDone} of ${r.ownTotal} subject(s) entered"
                                else "${r.result}  ·  ${trim(r.obtained)}/${trim(r.maxTotal)}  ·  ${String.format("%.1f", r.percent)}%",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                        // The row is marked sent as soon as the share call returns, whether or not
                        // a message was delivered; the button then disables and the count in the
                        // title goes up by one.
                        androidx.compose.material3.Button(
                            onClick = {
                                com.sollelor.juniorcollege.util.SharePdf.share(context, msg, r.phone, null)
                                sentIds.value = sentIds.value + r.studentId
                            },
                            enabled = !done,
                        ) { Text(if (done) "Sent ✓" else "Send") }
                    }
                    HorizontalDivider()
                }
            }
        },
    )
}

/**
 * Builds a plain-text copy of the sheet: a fixed institution line, a title, the group label and
 * summary, a blank line, then one entry per student in the sheet's row order.
 */
fun sheetText(s: ResultSheet): String = buildString {
    appendLine("MAPLE RIDGE ACADEMY")
    appendLine("Result Sheet — ${s.examName}")
    appendLine(s.groupLabel)
    appendLine(s.summary)
    appendLine()
    s.rows.forEach { r ->
        append("${r.rollNo}  ${r.name}  —  ")
        // Rows with entered marks get total, percent, division and result, followed by each
        // subject's mark indented four spaces; rows without marks get a single "not entered".
        if (r.entered) {
            appendLine(
                "${trim(r.obtained)}/${trim(r.maxTotal)}  ${String.format("%.1f", r.percent)}%  ${r.division}  ${r.result}",
            )
            // Each pair is destructured into subject name and mark and printed as given, without
            // trim.
            r.lines.forEach { (name, mark) -> appendLine("    $name: $mark") }
        } else {
            appendLine("not entered")
        }
    }
}
