/*
 * Shows board exam results for one class and exam year, and lets staff enter or edit each
 * student's marks and result. Classes, streams, students, results and batches are collected as
 * Compose state, and every recomposition rebuilds the student filter, the analysis rows and the
 * list from them. Tapping a student sets the editing state. The dialog then opens unless
 * keepsOldResult says a result from another year must stay, in which case a toast explains why.
 * batchEndYear turns batch names into end years for the filter, and subjectsOf turns stored
 * subject JSON into marks for the subject statistics.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.Insights
import java.util.Calendar
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Board exam results of one class for one exam year, with analysis and a per-student edit dialog. */
@Composable
fun BoardResultsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // Each flow starts as an empty list until it first emits, so the first frames show no classes,
    // students or results.
    val classes by app.masterRepository.classes().collectAsState(emptyList())
    val streams by app.masterRepository.allStreams().collectAsState(emptyList())
    val allStudents by app.studentRepository.filterForList(null, null)
        .collectAsState(emptyList())
    val results by app.boardResultRepository.observeAll().collectAsState(emptyList())
    val batches by app.masterRepository.batches().collectAsState(emptyList())

    var classId by remember { mutableStateOf<Long?>(null) }
    // Exam year, defaulting to the current year.
    var year by remember { mutableStateOf(Calendar.getInstance().get(Calendar.YEAR).toString()) }
    // This reruns whenever the class list changes but only fills classId while it is null, so the
    // user's choice is never overwritten. It prefers the first class whose name contains "second"
    // (any case), else the last class, and stays null while there are no classes.
    LaunchedEffect(classes) {
        if (classId == null) {
            classId = classes.firstOrNull { it.name.contains("second", ignoreCase = true) }?.id
                ?: classes.lastOrNull()?.id
        }
    }
    var editing by remember { mutableStateOf<StudentEntity?>(null) }
    var busy by remember { mutableStateOf(false) }

    val streamNames = streams.associate { it.id to it.name }
    // associateBy keeps one result per student; if a student had several, the last one in the list
    // wins, and every later lookup sees only that one.
    val byStudent = results.associateBy { it.studentId }
    // The map holds "" for batches whose names end without a year range, which the filter treats
    // as "no batch end year".
    val endYearByBatch = batches.associate { it.id to batchEndYear(it.name) }

    // Students with a result for this year always show; otherwise only students of the
    // selected class whose batch ends in this year (ex-regulars also when it ended earlier)
    // or who have no batch end year.
    val students = allStudents
        .filter { s ->
            val r = byStudent[s.id]
            // The result check comes first, so a student with this year's result still shows after
            // a class or status change.
            when {
                r != null && r.examYear == year -> true
                s.classId != classId -> false
                else -> {
                    // This is empty when the student has no batch, the batch is missing from the
                    // map, or its name has no year range.
                    val end = s.batchId?.let { endYearByBatch[it] }.orEmpty()
                    // Years are compared as strings, which orders correctly only for same-length
                    // numbers such as "2023" and "2024"; for example, "2023".compareTo("2024") <=
                    // 0 lets an ex-regular whose batch ended in 2023 appear for 2024.
                    when (s.status) {
                        StudentStatus.ACTIVE, StudentStatus.PASSED_OUT ->
                            end.isEmpty() || end == year
                        // An ex-regular may appear in any year after the batch ended.
                        StudentStatus.EX_REGULAR -> end.isEmpty() || end.compareTo(year) <= 0
                        else -> false
                    }
                }
            }
        }
        .sortedWith(compareBy<StudentEntity>({ it.streamId }, { it.studentName }, { it.id }))

    // Rows come only from filtered students with a non-blank result for the typed year; the stream
    // name is "" when the student has no stream or it is unknown.
    val boardRows = students.mapNotNull { s ->
        val r = byStudent[s.id] ?: return@mapNotNull null
        // Only this year's result counts; older ones stay in the DB but don't show here.
        if (r.examYear != year || r.result.isBlank()) return@mapNotNull null
        Insights.BoardRow(
            s.id, s.studentName, s.streamId?.let { streamNames[it] }.orEmpty(),
            Insights.boardPercent(r.totalMarks, r.maxMarks), r.result,
        )
    }
    // The analysis, the top 10 and the subject statistics are all built from the same
    // year-filtered data as the list.
    val analysis = Insights.boardAnalysis(boardRows)
    val toppers = Insights.toppers(boardRows, 10)
    val subjectStats = Insights.subjectStats(students.mapNotNull { byStudent[it.id]
        // Only this year's subject marks feed the analysis.
        ?.takeIf { r -> r.examYear == year }?.subjectsJson?.let { subjectsOf(it) } })
    // Default max for the edit dialog: the maximum of the most recently updated result.
    val lastMax = results.filter { it.maxMarks > 0.0 }
        .maxByOrNull { it.updatedAt }?.maxMarks ?: 600.0

    AppScaffold(navController, "Board Results", "board_results", userName, onLogout) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // Every keystroke changes year and refilters the whole screen. Text that matches
                // no exam year leaves only students without a batch end year, plus ex-regulars in
                // the string-order cases.
                OutlinedTextField(year, { year = it }, singleLine = true,
                    label = { Text("Exam year") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth())
            }
            item {
                Column {
                    classes.forEach { c ->
                        Row(Modifier.fillMaxWidth()
                            .selectable(selected = classId == c.id, onClick = { classId = c.id }),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Both the row and the radio button set classId, so tapping anywhere
                            // on the row selects the class.
                            RadioButton(selected = classId == c.id, onClick = { classId = c.id })
                            Text(c.name)
                        }
                    }
                }
            }
            item {
                // The count compares students with an entered result for this year against all
                // students listed for this year.
                Text("${boardRows.size} of ${students.size} results entered",
                    style = MaterialTheme.typography.bodySmall)
            }
            // Pass rate of the results entered, overall and by stream, and the three toppers.
            if (boardRows.isNotEmpty()) item {
                Text("Pass rate ${Insights.fmtNum(analysis.overall.percent)}%" +
                    analysis.byStream.joinToString("") { " · ${it.label.ifBlank { "No stream" }} ${Insights.fmtNum(it.percent)}%" } +
                    toppers.take(3).joinToString(prefix = "\nToppers: ") { "${it.name} ${Insights.fmtNum(it.percent)}%" })
            }
            // Keying rows by student id keeps each row's identity stable when the sort order
            // changes.
            items(students, key = { it.id }) { s ->
                val r = byStudent[s.id]?.takeIf { it.examYear == year && it.result.isNotBlank() }
                Row(Modifier.fillMaxWidth().clickable(enabled = !busy) { editing = s },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(s.studentName, Modifier.weight(1f))
                    Text(r?.let {
                        "${Insights.fmtNum(Insights.boardPercent(it.totalMarks, it.maxMarks))}% " +
                            Insights.BoardResult.label(it.result)
                    } ?: "-")
                }
            }
        }
    }

    // The dialog or the toast stays in composition only while editing is non-null; clearing
    // editing removes it.
    editing?.let { s ->
        val existing = byStudent[s.id]
        when {
            // A result from another year that must not be replaced.
            keepsOldResult(s.status, existing, year) -> {
                // Keyed on the student id, the effect shows the toast once and then clears
                // editing. existing is non-null here because keepsOldResult returns true only for
                // a non-null result.
                LaunchedEffect(s.id) {
                    Toast.makeText(ctx, "${s.studentName} already has the ${existing!!.examYear} result; it can't be changed to $year",
                        Toast.LENGTH_LONG).show()
                    editing = null
                }
            }
            else -> BoardResultDialog(
                name = s.studentName,
                // Edit the current year's result only; another year starts blank.
                existing = existing?.takeIf { it.examYear == year },
                defaultMax = lastMax,
                onDismiss = { editing = null },
                onSave = { total, max, result ->
                    scope.launch {
                        // When a result from any year exists, it is copied, so its other fields
                        // carry over and its year, marks and result are replaced. Example: an
                        // EX_REGULAR student with a 2023 result, saved for 2024, turns that record
                        // into the 2024 one. editing is cleared at once, before the upsert
                        // coroutine finishes.
                        app.boardResultRepository.upsert(
                            (existing ?: BoardResultEntity(studentId = s.id)).copy(
                                examYear = year, totalMarks = total, maxMarks = max, result = result,
                                updatedAt = System.currentTimeMillis(),
                            )
                        )
                    }
                    editing = null
                },
            )
        }
    }
}

/** Subject name → marks from a JSON object; empty when the JSON can't be parsed. */
private fun subjectsOf(json: String): Map<String, Double> = runCatching {
    // A malformed string makes JSONObject throw, which runCatching turns into an empty map.
    val o = JSONObject(json)
    // optDouble gives NaN for values that are not numbers, and those subjects are dropped; for
    // example, {"Physics":72,"Chemistry":"x"} gives {Physics=72.0}.
    o.keys().asSequence().associateWith { o.optDouble(it) }.filterValues { !it.isNaN() }
}.getOrDefault(emptyMap())

/** "…11/2023-24" (also "2024-2027", "2023-24") → the 4-digit end year; "" when there is none. */
fun batchEndYear(name: String): String {
    // The range must end the trimmed name. For "FY 2023-24", start is 2023 and end is 24, which
    // gives "20" + "24" = "2024"; for "2024-2027", the 4-digit end "2027" is used as it stands.
    val m = Regex("""(\d{4})\s*[-/]\s*(\d{2,4})$""").find(name.trim()) ?: return ""
    val (start, end) = m.destructured
    return if (end.length == 4) end else start.take(2) + end.padStart(2, '0')
}

/**
 * True when the student already has a non-blank result from another year that must not be
 * replaced by one for [year]: never for ACTIVE students, and for EX_REGULAR students only
 * when [year] is not later than that result's year.
 */
fun keepsOldResult(status: StudentStatus, r: BoardResultEntity?, year: String): Boolean {
    // There is nothing to keep when there is no result, its year is blank or equals the target
    // year, or its result is blank.
    if (r == null || r.examYear.isBlank() || r.examYear == year
        || r.result.isBlank()) return false
    // Years are compared as strings. Example with a 2023 result and year "2024": PASSED_OUT gives
    // true (kept), and EX_REGULAR gives "2024" <= "2023", which is false, so a new result may be
    // entered. With year "2022", an EX_REGULAR student also keeps the old result.
    return status != StudentStatus.ACTIVE &&
        (status != StudentStatus.EX_REGULAR || year <= r.examYear)
}

/** Dialog to enter a student's board marks and result. */
@Composable
private fun BoardResultDialog(
    name: String,
    existing: BoardResultEntity?,
    defaultMax: Double,
    onDismiss: () -> Unit,
    onSave: (Double, Double, String) -> Unit,
) {
    // These remembered fields are read once when the dialog enters composition, so each opening
    // starts from that student's data.
    var total by remember { mutableStateOf(existing?.let { Insights.fmtNum(it.totalMarks) }.orEmpty()) }
    // An existing result with max 0 or less falls back to defaultMax, which is the max of the most
    // recently updated result, or 600 when none is positive.
    var max by remember { mutableStateOf(Insights.fmtNum(existing?.maxMarks?.takeIf { it > 0.0 } ?: defaultMax)) }
    // A new or blank result defaults to "PASS".
    var res by remember { mutableStateOf(existing?.result?.takeIf { it.isNotBlank() } ?: "PASS") }
    // Save is enabled for ABSENT or WITHHELD results, or when both fields parse, "Out of" is
    // positive and the total is not above it (650 out of 600 keeps it disabled). Fields that do
    // not parse are saved as 0.0.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(name) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    OutlinedTextField(total, { total = it }, singleLine = true,
                        label = { Text("Total marks") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f))
                    OutlinedTextField(max, { max = it }, singleLine = true,
                        label = { Text("Out of") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f))
                }
                val t = total.toDoubleOrNull()
                val m = max.toDoubleOrNull()
                // The percent preview appears only when both fields parse and the maximum is
                // positive.
                if (t != null && m != null && m > 0) {
                    Text("${Insights.fmtNum(Insights.boardPercent(t, m))}%",
                        style = MaterialTheme.typography.bodySmall)
                }
                // There is one radio row per code in Insights.BoardResult.ALL, and each shows its
                // label while the raw code is stored in res.
                Insights.BoardResult.ALL.forEach { r ->
                    Row(Modifier.fillMaxWidth()
                        .selectable(selected = res == r, onClick = { res = r }),
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = res == r, onClick = { res = r })
                        Text(Insights.BoardResult.label(r))
                    }
                }
            }
        },
        confirmButton = {
            // Absent and withheld results need no marks.
            val parsed = total.toDoubleOrNull()
            val maxOut = max.toDoubleOrNull()
            TextButton(
                onClick = { onSave(parsed ?: 0.0, maxOut ?: 0.0, res) },
                enabled = res == "ABSENT" || res == "WITHHELD" ||
                    parsed != null && maxOut != null && maxOut > 0 && parsed <= maxOut,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
