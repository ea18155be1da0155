/*
 * The day's summary for the office: attendance by class group (present, absent, not marked), the
 * groups whose attendance is not marked yet, the absent students, and the fees collected that
 * day with their receipts. Any date can be picked; today is shown first.
 */
package com.sollelor.juniorcollege.ui.screens.myday

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.dao.CollectionRow
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.util.DailySummary
import java.time.LocalDate

/** The daily summary (a drawer screen). */
@Composable
fun DailySummaryScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // The date is kept as the yyyy-MM-dd text LocalDate.toString gives, the form passed to the
    // repositories and the date field.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    val students by app.studentRepository.observeAllActive().collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    val streams by app.masterRepository.allStreams().collectAsState(initial = emptyList())
    // remember(date) creates one flow per date; a new flow on every recomposition would restart
    // its collection each time.
    val marks by remember(date) { app.attendanceRepository.observeForDate(date) }.collectAsState(initial = emptyList())
    // Fees are read once per date, over the range from that date to the same date, so one day;
    // unlike attendance they do not update while the screen is open.
    val fees by produceState(emptyList<CollectionRow>(), date) { value = app.feeRepository.collectionInRange(date, date) }

    // Class and stream of each student, e.g. "XI Science".
    val groupOf = students.associate { s ->
        s.id to listOfNotNull(classes.firstOrNull { it.id == s.classId }?.name, streams.firstOrNull { it.id == s.streamId }?.name).joinToString(" ")
    }
    // Each marked student maps to true when present and to false for any other status; students
    // without a mark are missing from the map.
    val marked = marks.associate { it.studentId to (it.status == AttendanceStatus.PRESENT) }
    // Every active student goes in with their group label, blank when neither class nor stream is
    // found; the result is split into the per-group counts and the groups not marked yet.
    val (counts, notMarked) = DailySummary.attendanceByGroup(students.map { DailySummary.StudentLite(it.id, groupOf[it.id].orEmpty()) }, marked)
    val byId = students.associateBy { it.id }
    // Any status other than PRESENT counts as absent here; marks for students no longer active
    // find nothing in byId and are dropped, and the rest sort by name.
    val absent = marks.filter { it.status != AttendanceStatus.PRESENT }.mapNotNull { byId[it.studentId] }.sortedBy { it.studentName }

    AppScaffold(navController = navController, title = "Daily summary", currentRoute = "daily_summary", userName = userName, onLogout = onLogout) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A blank value from the date field is ignored, so the summary always has a day.
            item { DateField("Date", date, { if (it.isNotBlank()) date = it }, Modifier.fillMaxWidth(), clearable = false) }
            item {
                Section("Attendance") {
                    if (counts.isEmpty()) Text("No attendance marked on this day.")
                    // A group with 30 present, 2 absent and 3 unmarked reads XI Science: 30
                    // present, 2 absent, 3 not marked; the last part is left out when nobody is
                    // unmarked.
                    counts.forEach { Text("${it.group}: ${it.present} present, ${it.absent} absent" + if (it.unmarked > 0) ", ${it.unmarked} not marked" else "") }
                    if (notMarked.isNotEmpty()) Text("Not marked yet: ${notMarked.joinToString(", ")}", color = MaterialTheme.colorScheme.error)
                }
            }
            item {
                Section("Absent (${absent.size})") {
                    if (absent.isEmpty()) Text("Nobody marked absent.")
                    // The group follows in brackets only when it is not blank.
                    absent.forEach { s -> Text(s.studentName + (groupOf[s.id]?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")) }
                }
            }
            item {
                // Amounts are formatted with two decimals in the device's locale, e.g. 1500.0
                // becomes 1500.00 in English.
                val total = fees.sumOf { it.amount }
                Section("Fees collected: ₹${"%.2f".format(total)} in ${fees.size} receipt(s)") {
                    fees.forEach { Text("Bill ${it.billNo} · ${it.studentName} · ₹${"%.2f".format(it.amount)}") }
                }
            }
        }
    }
}

/** A titled card of the summary. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Each section is a full-width card with its title above the content.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}
