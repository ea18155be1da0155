/*
 * Renders an analysis of one exam for a chosen class and stream, and can turn the same figures
 * into plain text for sharing. ExamAnalysisScreen builds its ViewModel from the app's repositories
 * and collects its StateFlows for the exam, class and stream pickers and for the computed
 * analysis. Each picker choice goes back through setExam, setClass or setStream. The results area
 * shows a prompt, an empty state or a LazyColumn of SectionCard blocks, depending on whether an
 * analysis exists and whether any marks were entered. analysisText builds the shared text from the
 * same ExamAnalysis, using oneDecimal to format numbers to one decimal place.
 */
package com.sollelor.juniorcollege.ui.screens.reports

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.theme.DangerRed
import com.sollelor.juniorcollege.ui.theme.SuccessGreen
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

/**
 * Exam Analysis — one exam, one class-stream: pass summary, toppers,
 * subject-wise reading, and — when a previous exam exists — who improved
 * and who dropped. The analysis can also be shared as a text summary.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ExamAnalysisScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application object is a SollelorApp, which is
    // the only place the three repositories come from here.
    val app = context.applicationContext as SollelorApp
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // initializer runs only on first creation and selections survive recomposition and
    // configuration changes.
    val vm: ExamAnalysisViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ExamAnalysisViewModel(app.studentRepository, app.examModuleRepository, app.masterRepository) }
        }
    )
    // Each StateFlow is collected as Compose state, so a change in any of them recomposes the
    // parts that read it. The picker ids and the analysis are read directly from the ViewModel and
    // never held locally.
    val exams by vm.exams.collectAsState()
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val examId by vm.examId.collectAsState()
    val classId by vm.classId.collectAsState()
    val streamId by vm.streamId.collectAsState()
    val analysis by vm.analysis.collectAsState()
    val loading by vm.loading.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Exam Analysis") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // A null content description marks the icon as decorative. The IconButton
                        // click still navigates back.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    analysis?.let { a ->
                        IconButton(onClick = {
                            val text = analysisText(a)
                            share(context, "Exam Analysis - ${a.examName}") { text }
                        }) { Icon(Icons.Default.Share, "Share") }
                    }
                },
                colors = sollelorTopBarColors(),
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The pickers sit outside the result area, so they stay visible while the analysis is
            // loading, empty or missing.
            Column(modifier = Modifier.padding(16.dp)) {
                // The label pairs the stored year with the last two digits of the following year
                // through % 100, so a year value of 1234 shows as "1234-35".
                LabeledDropdown(
                    label = "Exam",
                    items = exams,
                    selectedId = examId,
                    getLabel = { "${it.name} (${it.academicYear}-${(it.academicYear + 1) % 100})" },
                    getId = { it.id },
                    onSelect = { vm.setExam(it) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // Both dropdowns use weight(1f) inside the Row, so they split the width equally
                // whatever their label lengths.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LabeledDropdown(
                        label = "Class",
                        items = classes,
                        selectedId = classId,
                        getLabel = { it.name },
                        getId = { it.id },
                        onSelect = { vm.setClass(it) },
                        modifier = Modifier.weight(1f),
                    )
                    LabeledDropdown(
                        label = "Stream",
                        items = streams,
                        selectedId = streamId,
                        getLabel = { it.name },
                        getId = { it.id },
                        onSelect = { vm.setStream(it) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            HorizontalDivider()

            // The spinner is not part of the when below. If a previous analysis is still present
            // while loading, the spinner shows above the old results instead of replacing them.
            if (loading) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            // Copying the delegated state into a local val lets the null checks in the when
            // smart-cast a for the rest of each branch.
            val a = analysis
            when {
                // The prompt appears only when nothing is loading and no analysis exists. While
                // the first load runs, only the spinner shows.
                a == null && !loading ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Pick an exam, class and stream", color = MaterialTheme.colorScheme.outline)
                    }
                // Zero entered marks gets its own branch, so the summary below never divides by
                // zero. analysisText keeps its own guard because the share action can still run on
                // such an analysis.
                a != null && a.entered == 0 ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyState("No marks have been entered for this group yet.")
                    }
                a != null -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        SectionCard("Result Summary") {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Shows entered against classSize, for example "24 / 30" when 24
                                // of 30 students have marks.
                                Kv("Appeared", "${a.entered} / ${a.classSize}")
                                // The pass rate is taken over students who appeared, not over
                                // classSize. With 18 passed of 24 entered, 18 * 100.0 / 24 gives
                                // "18 (75.0%)".
                                Kv("Passed", "${a.passed}" + if (a.entered > 0) " (${"%.1f".format(a.passed * 100.0 / a.entered)}%)" else "",
                                    color = SuccessGreen)
                                Kv("Average", "${"%.1f".format(a.avgPercent)}%")
                                Kv("Highest", "${"%.1f".format(a.highPercent)}%")
                                Kv("Lowest", "${"%.1f".format(a.lowPercent)}%")
                            }
                        }
                    }

                    // Empty lists skip their whole card instead of drawing a titled card with no
                    // rows.
                    if (a.toppers.isNotEmpty()) {
                        item {
                            SectionCard("Toppers") {
                                // The rank shown is the list position plus one. The order comes
                                // from the ViewModel and is not re-sorted here.
                                a.toppers.forEachIndexed { i, t ->
                                    Row(verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                        Text("${i + 1}.", fontWeight = FontWeight.Bold,
                                            modifier = Modifier.width(28.dp))
                                        Text(t.name, fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.weight(1f))
                                        Text("Roll ${t.rollNo}", style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.outline)
                                        Spacer(Modifier.width(8.dp))
                                        Text("${"%.1f".format(t.percent)}%", fontWeight = FontWeight.Bold,
                                            color = SuccessGreen)
                                    }
                                }
                            }
                        }
                    }

                    if (a.subjects.isNotEmpty()) {
                        item {
                            // The title promises weakest first, but rows are drawn in the order
                            // the list already has.
                            SectionCard("Subject-wise (weakest first)") {
                                a.subjects.forEach { s ->
                                    Row(verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(s.subject, fontWeight = FontWeight.SemiBold,
                                                style = MaterialTheme.typography.bodySmall)
                                            Text("Top ${"%.1f".format(s.topPercent)}%  ·  Pass ${"%.1f".format(s.passRate)}%",
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.outline)
                                        }
                                        // An average below 40 is drawn in DangerRed. An average of
                                        // exactly 40.0 uses the normal surface color.
                                        Text("${"%.1f".format(s.avgPercent)}%", fontWeight = FontWeight.Bold,
                                            color = if (s.avgPercent < 40) DangerRed else MaterialTheme.colorScheme.onSurface)
                                    }
                                }
                            }
                        }
                    }

                    // Both comparison cards and the no-change card appear only when there is a
                    // previous exam name. Without one, the analysis ends after the subject card.
                    if (a.previousExamName != null) {
                        if (a.improved.isNotEmpty()) {
                            item {
                                SectionCard("Improved Most  (vs ${a.previousExamName})") {
                                    a.improved.forEach { c ->
                                        Row(verticalAlignment = Alignment.CenterVertically,
                                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(c.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                                                Text("${"%.1f".format(c.before)}%  ->  ${"%.1f".format(c.now)}%",
                                                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                            }
                                            // A "+" is added in front of the formatted delta here,
                                            // while the dropped card prints the delta as it is,
                                            // with no sign added.
                                            Text("+${"%.1f".format(c.delta)}%", fontWeight = FontWeight.Bold, color = SuccessGreen)
                                        }
                                    }
                                }
                            }
                        }
                        if (a.dropped.isNotEmpty()) {
                            item {
                                SectionCard("Dropped Most  (vs ${a.previousExamName})") {
                                    a.dropped.forEach { c ->
                                        Row(verticalAlignment = Alignment.CenterVertically,
                                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(c.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                                                Text("${"%.1f".format(c.before)}%  ->  ${"%.1f".format(c.now)}%",
                                                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                            }
                                            Text("${"%.1f".format(c.delta)}%", fontWeight = FontWeight.Bold, color = DangerRed)
                                        }
                                    }
                                }
                            }
                        }
                        // This card shows only when both lists are empty, so at least one
                        // comparison card appears whenever a previous exam exists. Its text is
                        // fixed and does not read any threshold from the analysis.
                        if (a.improved.isEmpty() && a.dropped.isEmpty()) {
                            item {
                                SectionCard("Comparison vs ${a.previousExamName}") {
                                    Text("No student moved by 3% or more — steady term.",
                                        color = MaterialTheme.colorScheme.outline)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Same one-decimal formatting the screen writes inline, for example 72.456 becomes "72.5".
 * String.format uses the default locale, so the decimal separator follows the device.
 */
fun oneDecimal(v: Double): String = "%.1f".format(v)

/**
 * Runs when the share button is clicked, not during composition, so the text matches the analysis
 * shown at that moment.
 */
fun analysisText(a: ExamAnalysis): String = buildString {
    appendLine("SOLLELOR INTERNATIONAL JUNIOR COLLEGE")
    appendLine("Exam Analysis — ${a.examName}")
    appendLine(a.group)
    appendLine()
    // Keeps the entered > 0 guard because sharing is possible when nothing was entered. Without
    // it, 0 * 100.0 / 0 is NaN for a Double and "NaN%" would be printed.
    appendLine("Appeared ${a.entered} of ${a.classSize}   Passed ${a.passed}" +
        (if (a.entered > 0) " (${oneDecimal(a.passed * 100.0 / a.entered)}%)" else ""))
    appendLine("Average ${oneDecimal(a.avgPercent)}%   Highest ${oneDecimal(a.highPercent)}%   Lowest ${oneDecimal(a.lowPercent)}%")
    appendLine()
    appendLine("TOPPERS")
    // The heading is always written, even when toppers is empty, unlike the screen, which hides an
    // empty card.
    a.toppers.forEachIndexed { i, t -> appendLine("${i + 1}. ${t.name} (Roll ${t.rollNo}) — ${oneDecimal(t.percent)}%") }
    appendLine()
    appendLine("SUBJECT-WISE (weakest first)")
    a.subjects.forEach {
        appendLine("${it.subject}: avg ${oneDecimal(it.avgPercent)}%, pass ${oneDecimal(it.passRate)}%, " +
            "top ${oneDecimal(it.topPercent)}%")
    }
    // Both the improved and dropped headings are written whenever a previous exam exists, even if
    // their lists are empty. The screen shows the no-change card in that case instead.
    if (a.previousExamName != null) {
        appendLine()
        appendLine("IMPROVED MOST (vs ${a.previousExamName})")
        // The improved delta gets a leading "+", while dropped values print with their own sign,
        // the same way the screen shows them.
        a.improved.forEach { appendLine("${it.name}: ${oneDecimal(it.before)}% -> ${oneDecimal(it.now)}% (+${oneDecimal(it.delta)})") }
        appendLine()
        appendLine("DROPPED MOST (vs ${a.previousExamName})")
        a.dropped.forEach { appendLine("${it.name}: ${oneDecimal(it.before)}% -> ${oneDecimal(it.now)}% (${oneDecimal(it.delta)})") }
    }
}

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth gives every card the full list width, so cards line up whether they hold a
    // short note or a long list.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}
