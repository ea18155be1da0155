/*
 * The daily attendance report: for a chosen day, each class, stream and batch of active students
 * with how many were marked present and absent, and their attendance from the session start to
 * that day (SessionAttendance). Tapping a present or absent count opens the day list of those
 * students (attendance_day_list).
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.dao.StudentAttendanceAgg
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.DateButton
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard

/** One class/stream/batch line of the daily report. */
data class DayGroupRow(
    val label: String,
    val classId: Long,
    val streamId: Long,
    val students: Int,
    val present: Int,
    val absent: Int,
    /** Session-to-date percent of the group; null when nothing is marked. */
    val sessionPercent: Int?,
)

/** Groups active [students] by class, stream and batch with the day's [marks] and the session [aggs]. */
fun dayGroups(
    students: List<StudentEntity>,
    marks: List<AttendanceEntity>,
    aggs: List<StudentAttendanceAgg>,
    classNames: Map<Long, String>,
    streamNames: Map<Long, String>,
    batchNames: Map<Long, String>,
): List<DayGroupRow> {
    /**
     * associate keeps the last entry per key. If a student has more than one mark for the day, the
     * later mark in the list decides the status.
     */
    val status = marks.associate { it.studentId to it.status }
    /**
     * Aggregates are indexed by studentId, and a later duplicate replaces an earlier one. A
     * student with no aggregate adds 0 present and 0 total below.
     */
    val agg = aggs.associateBy { it.studentId }
    /**
     * Students with no class are dropped and appear in no row or total. A null stream becomes 0L,
     * so all streamless students of a class and batch share one group. A null batch stays a key of
     * its own.
     */
    return students.filter { it.classId != null }
        .groupBy { Triple(it.classId!!, it.streamId ?: 0L, it.batchId) }
        .map { (k, list) ->
            val present = list.sumOf { agg[it.id]?.present ?: 0 }
            // The session percent pools the group's days rather than averaging students. For
            // example, students at 30/40 and 20/40 give 50*100/80 = 5000/80 = 62.5, stored as 62.
            val total = list.sumOf { agg[it.id]?.total ?: 0 }
            // Names missing from their maps are left out of the label. Groups whose names all
            // match end up with the same text. Only exact PRESENT and ABSENT marks are counted;
            // any other status counts as neither. Rows are sorted by label text, not by id.
            DayGroupRow(
                label = listOfNotNull(classNames[k.first], streamNames[k.second], k.third?.let { batchNames[it] }).joinToString(" "),
                classId = k.first, streamId = k.second, students = list.size,
                present = list.count { status[it.id] == AttendanceStatus.PRESENT },
                absent = list.count { status[it.id] == AttendanceStatus.ABSENT },
                sessionPercent = if (total == 0) null else present * 100 / total,
            )
        }.sortedBy { it.label }
}

/** The daily attendance report, per class and batch. */
@Composable
fun AttendanceReportScreen(navController: NavController) {
    // The cast requires the Application to be SollelorApp.
    val app = LocalContext.current.applicationContext as SollelorApp
    // rememberSaveable keeps the chosen date across activity recreation. Each new screen visit
    // starts at today.
    var date by rememberSaveable { mutableStateOf(SessionAttendance.today()) }
    // The flow is created once per composition. collectAsState starts from an empty list, so the
    // first frame shows "No active students" until the repository emits.
    val students by remember { app.studentRepository.observeAllActive() }.collectAsState(emptyList())
    // Keying on the date builds a new flow when the date changes, and the collection of the old
    // date stops.
    val marks by remember(date) { app.attendanceRepository.observeForDate(date) }.collectAsState(emptyList())
    // The session-to-date aggregates are also rebuilt per date, so the percentages run from the
    // session start up to the chosen day.
    val aggs by remember(date) { SessionAttendance.observe(app.attendanceRepository, date) }.collectAsState(emptyList())
    // The class, stream and batch lists serve only as id-to-name lookups for the labels.
    val classes by remember { app.masterRepository.classes() }.collectAsState(emptyList())
    val streams by remember { app.masterRepository.allStreams() }.collectAsState(emptyList())
    val batches by remember { app.masterRepository.batches() }.collectAsState(emptyList())
    // The rows are rebuilt on every recomposition from the latest collected values. They are not
    // cached.
    val rows = dayGroups(
        students, marks, aggs, classes.associate { it.id to it.name },
        streams.associate { it.id to it.name }, batches.associate { it.id to it.name },
    )

    ReportScaffold(navController, "Daily Attendance Report") { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank value from the date picker is ignored, so the previous date stays.
            DateButton("Date", date, { if (it.isNotBlank()) date = it })
            // Not marked is counted per group as students minus present minus absent. For example,
            // 40 students with 30 present and 6 absent leave 4. Marks with any other status land
            // in this count too.
            Text(
                "Present ${rows.sumOf { it.present }}  •  Absent ${rows.sumOf { it.absent }}  •  Not marked ${rows.sumOf { it.students - it.present - it.absent }}",
                fontWeight = FontWeight.Bold,
            )
            // The empty state also shows when every active student lacks a class, since such
            // students form no row.
            if (rows.isEmpty()) EmptyState("No active students")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(rows) { r ->
                    SectionCard(r.label) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text("Present ${r.present}", Modifier.clickable {
                                // The route carries the stream as 0 for streamless groups. This
                                // matches the (streamId ?: 0L) test in AttendanceDayListScreen.
                                // The batch is not passed, so the list covers every batch of the
                                // class and stream.
                                navController.navigate("attendance_day_list?date=$date&status=${AttendanceStatus.PRESENT.name}&classId=${r.classId}&streamId=${r.streamId}")
                            }, color = MaterialTheme.colorScheme.primary)
                            Text("Absent ${r.absent}", Modifier.clickable {
                                navController.navigate("attendance_day_list?date=$date&status=${AttendanceStatus.ABSENT.name}&classId=${r.classId}&streamId=${r.streamId}")
                            }, color = MaterialTheme.colorScheme.error)
                            Text("of ${r.students}")
                        }
                        // A group with no marked session days shows "nothing marked" rather than
                        // 0%.
                        Text(
                            "Session to date: " + (r.sessionPercent?.let { "$it%" } ?: "nothing marked"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/** The students of one class and stream marked [status] (PRESENT or ABSENT) on [date]. */
@Composable
fun AttendanceDayListScreen(navController: NavController, date: String, status: String, classId: Long, streamId: Long) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // The marks are keyed on the date, so a new date means a new flow. The status, class and
    // stream come from the route and are compared below.
    val marks by remember(date) { app.attendanceRepository.observeForDate(date) }.collectAsState(emptyList())
    val students by remember { app.studentRepository.observeAllActive() }.collectAsState(emptyList())
    val classes by remember { app.masterRepository.classes() }.collectAsState(emptyList())
    val streams by remember { app.masterRepository.allStreams() }.collectAsState(emptyList())
    // The status is compared by enum name, and a null stream on a mark counts as 0, as in
    // dayGroups. Batch is not checked, so all batches of the class and stream are included.
    val ids = marks.filter { it.status.name == status && it.classId == classId && (it.streamId ?: 0L) == streamId }.map { it.studentId }.toSet()
    // Only active students are listed, even if inactive ones hold a matching mark. Numeric roll
    // numbers sort first in number order, and others sort last by name. For example, rolls "2",
    // "10" and "A1" show as 2, 10, A1.
    val list = students.filter { it.id in ids }.sortedWith(compareBy({ it.rollNo.toIntOrNull() ?: Int.MAX_VALUE }, { it.studentName }))
    // Any status string other than ABSENT's name is labelled "Present".
    val what = if (status == AttendanceStatus.ABSENT.name) "Absent" else "Present"
    // The title joins the class and stream names. A missing name, such as stream 0, is left out.
    val group = listOfNotNull(classes.firstOrNull { it.id == classId }?.name, streams.firstOrNull { it.id == streamId }?.name).joinToString(" ")

    ReportScaffold(navController, "$what — $group") { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Text("${list.size} student(s) $what on ${com.sollelor.juniorcollege.util.FlexibleDate.toDisplay(date)}", fontWeight = FontWeight.Bold)
            if (list.isEmpty()) EmptyState("Nobody is marked $what")
            LazyColumn {
                // Keying by student id keeps each row tied to its student when marks arrive.
                items(list, key = { it.id }) { s ->
                    Column(Modifier.fillMaxWidth().clickable { navController.navigate("student_profile/${s.id}") }.padding(vertical = 6.dp)) {
                        Text(s.studentName, fontWeight = FontWeight.SemiBold)
                        // A blank roll or mobile number is dropped from the line. When both are
                        // blank the line is empty.
                        Text(
                            listOf("Roll ${s.rollNo}".takeIf { s.rollNo.isNotBlank() }, s.mobileNo1.takeIf { it.isNotBlank() }).filterNotNull().joinToString("  •  "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
