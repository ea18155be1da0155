/*
 * The monthly report to parents: for each current student, the month's attendance (days present
 * of days marked) and the marks of the latest exam, sent to the parent one by one on WhatsApp.
 * The office picks the month and the class.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.dao.StudentAttendanceAgg
import com.sollelor.juniorcollege.data.local.dao.StudentExamTotal
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.screens.office.toast
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.Insights
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The month as the report names it, e.g. "December 2026". */
fun monthLabel(month: YearMonth): String = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))

/** The attendance line: "18 of 20 days (90%)", or a note when nothing was marked. */
fun attendanceLine(agg: StudentAttendanceAgg?): String =
    if (agg == null || agg.total == 0) "not marked this month"
    else "${agg.present} of ${agg.total} days (${Insights.fmtNum(Insights.boardPercent(agg.present.toDouble(), agg.total.toDouble()))}%)"

/** The marks line of the latest exam: "420 of 500 (84%)", or a note when there are none. */
fun examLine(total: StudentExamTotal?): String =
    if (total == null || total.maxMarks <= 0.0) "no marks yet"
    else "${Insights.fmtNum(total.obtained)} of ${Insights.fmtNum(total.maxMarks)} (${Insights.fmtNum(Insights.boardPercent(total.obtained, total.maxMarks))}%)"

/** The WhatsApp message to the parent of [s] for [month]. */
fun parentReportText(s: StudentEntity, month: YearMonth, agg: StudentAttendanceAgg?, total: StudentExamTotal?, college: String): String =
    "Dear Parent, the monthly report of ${s.studentName}" +
        (if (s.rollNo.isNotBlank()) " (Roll ${s.rollNo})" else "") + " for ${monthLabel(month)}:\n" +
        "Attendance: ${attendanceLine(agg)}\nLatest exam: ${examLine(total)}\n— $college"

/** Each current student's month of attendance and latest exam marks, sent to the parent. */
@Composable
fun MonthlyParentReportScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The context is needed both for the WhatsApp intent and for the toast.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The report starts at the current month, and the Previous and Next buttons step it.
    var month by remember { mutableStateOf(YearMonth.now()) }
    // A null classId means all classes.
    var classId by remember { mutableStateOf<Long?>(null) }
    val students by app.studentRepository.observeAllActive().collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    val college by app.masterRepository.collegeDetails().collectAsState(initial = null)
    // remember(month) creates a new query Flow only when the month changes. Without it, each
    // recomposition would make a fresh Flow and restart collection. For February 2026 the range is
    // "2026-02-01" to "2026-02-28", and atEndOfMonth handles leap years.
    val attendance by remember(month) {
        app.attendanceRepository.observeAggregateByStudentInRange(month.atDay(1).toString(), month.atEndOfMonth().toString())
    }.collectAsState(initial = emptyList())
    // The exam totals are the latest exam's, whatever month is picked.
    val totals by app.examModuleRepository.observeLatestExamTotals().collectAsState(initial = emptyList())
    // Both lookups are keyed by studentId. If an id repeats, the last entry wins.
    val aggBy = attendance.associateBy { it.studentId }
    val totalBy = totals.associateBy { it.studentId }
    // Students are sorted by their stored className, then by roll number as a number, then by
    // name. Rolls "2" and "10" come in that order. A blank or non-numeric roll becomes
    // Int.MAX_VALUE and goes last in its class.
    val shown = students.filter { classId == null || it.classId == classId }
        .sortedWith(compareBy<StudentEntity>({ it.className }, { it.rollNo.toIntOrNull() ?: Int.MAX_VALUE }, { it.studentName }))

    AppScaffold(navController, "Monthly parent report", "monthly_parent_report", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // minusMonths rolls the year back, so January 2026 becomes December 2025.
                    TextButton(onClick = { month = month.minusMonths(1) }) { Text("‹ Previous") }
                    Text(monthLabel(month), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = { month = month.plusMonths(1) }) { Text("Next ›") }
                }
            }
            // The dropdown offers each class as an (id, name) pair and writes the choice back to
            // classId, with "All classes" as the null choice.
            item {
                ExposedDropdown("Class", classes.map { it.id to it.name }, classId, { classId = it },
                    Modifier.fillMaxWidth(), nullLabel = "All classes", nullItem = -1L)
            }
            // This message appears when the month has no one to list in the chosen class. The
            // cards below are then empty.
            if (shown.isEmpty()) item { Text("No current students here.") }
            // Cards are keyed by student id, so they keep their identity when the sort or the
            // filter changes.
            items(shown, key = { it.id }) { s ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // Blank parts are dropped, so a student with no roll shows just the name.
                        Text(listOf(s.rollNo, s.studentName).filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.SemiBold)
                        // A student with no attendance row this month reads "not marked this
                        // month".
                        Text("Attendance: ${attendanceLine(aggBy[s.id])}", style = MaterialTheme.typography.bodySmall)
                        Text("Latest exam: ${examLine(totalBy[s.id])}", style = MaterialTheme.typography.bodySmall)
                        // The number tried is the WhatsApp number, else the first mobile; the
                        // second mobile is not used here. The message uses the month on screen
                        // when tapped. If openWhatsApp returns false, a toast is shown instead.
                        TextButton(onClick = {
                            val phone = s.whatsappNo.ifBlank { s.mobileNo1 }
                            val text = parentReportText(s, month, aggBy[s.id], totalBy[s.id], college?.name ?: "EXAMPLE ACADEMY")
                            if (!ContactActions.openWhatsApp(context, phone, text)) toast(context, "No valid contact number")
                        }) { Text("Send to parent") }
                    }
                }
            }
        }
    }
}
