/*
 * Staff attendance reports. StaffReportsScreen sums each member of staff's marks over a chosen
 * range of days (present, absent, leave and the share present); tapping a row opens
 * StaffAttendanceHistoryScreen, that person's marks day by day.
 */
package com.sollelor.juniorcollege.ui.screens.admin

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.FlexibleDate
import java.time.LocalDate

/** One member of staff's marks over a range. */
data class StaffAttendanceSummary(val staff: StaffEntity, val present: Int, val absent: Int, val leave: Int) {
    /** Days marked. */
    val total: Int get() = present + absent + leave

    /** Share of marked days present, in whole percent; 0 when nothing is marked. */
    val percent: Int get() = if (total == 0) 0 else present * 100 / total
}

/** Sums [marks] per member of [staff], in the order of [staff]; marks of others are ignored. */
fun staffAttendanceSummary(staff: List<StaffEntity>, marks: List<StaffAttendanceEntity>): List<StaffAttendanceSummary> {
    // Grouping once by staffId gives each member a map lookup instead of a scan of every mark;
    // marks whose staffId matches no one in staff stay in the map and are never read.
    val byStaff = marks.groupBy { it.staffId }
    return staff.map { s ->
        val mine = byStaff[s.id].orEmpty()
        // Example: marks present, present, absent, leave give present 2, absent 1, leave 1, total
        // 4 and percent 50; 2 present out of 3 gives 200/3 = 66, because integer division rounds
        // down.
        StaffAttendanceSummary(
            s,
            mine.count { it.status == StaffAttendanceStatus.PRESENT },
            mine.count { it.status == StaffAttendanceStatus.ABSENT },
            mine.count { it.status == StaffAttendanceStatus.LEAVE },
        )
    }
}

/** Staff attendance summary over a range of days, a drawer screen. */
@Composable
fun StaffReportsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // rememberSaveable keeps the range across recreation; it starts on the first of the current
    // month and ends today, both written as yyyy-MM-dd by LocalDate.toString.
    var from by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var to by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val staff by remember { app.staffRepository.observeAll() }.collectAsState(initial = emptyList())
    // Keyed on from and to, so changing either builds a new range flow; without the keys the first
    // range would go on being observed.
    val marks by remember(from, to) { app.staffAttendanceRepository.observeRange(from, to) }.collectAsState(initial = emptyList())
    // The comparison is on strings, which matches date order only while both are yyyy-MM-dd; a
    // blank end also counts as a bad range.
    val badRange = from.isBlank() || to.isBlank() || from > to

    AppScaffold(navController, "Staff Reports", "staff_reports", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DateField("From", from, { from = it }, Modifier.weight(1f), false)
                    DateField("To", to, { to = it }, Modifier.weight(1f), false)
                }
            }
            // With a bad range no rows are drawn, even if marks for it have arrived.
            if (badRange) {
                item { Text("The From date must not be after the To date", color = MaterialTheme.colorScheme.error) }
            } else if (staff.isEmpty()) {
                item { EmptyState("No staff added yet.") }
            } else {
                // The summary is recomputed on each recomposition from the latest staff and marks,
                // and rows are keyed by staff id.
                items(staffAttendanceSummary(staff, marks), key = { it.staff.id }) { r ->
                    SectionCard {
                        // The id in the route reaches StaffAttendanceHistoryScreen as its staffId.
                        Column(Modifier.fillMaxWidth().clickable { navController.navigate("staff_attendance_history/${r.staff.id}") }) {
                            Text(r.staff.staffName, fontWeight = FontWeight.SemiBold)
                            Text(
                                "Present ${r.present} • Absent ${r.absent} • Leave ${r.leave} • ${r.percent}% present",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One member of staff's marks, newest day first, a sub screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffAttendanceHistoryScreen(navController: NavController, staffId: Long) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // The whole staff list is observed only to find this person's name; keying on staffId builds
    // new flows when the id changes.
    val staff by remember(staffId) { app.staffRepository.observeAll() }.collectAsState(initial = emptyList())
    val days by remember(staffId) { app.staffAttendanceRepository.observeHistory(staffId) }.collectAsState(initial = emptyList())
    // Null while the list is loading or when no member has this id; the title then falls back to
    // "Attendance history".
    val person = staff.firstOrNull { it.id == staffId }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(person?.staffName ?: "Attendance history") },
                colors = sollelorTopBarColors(),
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // listOfNotNull gives an empty list when person is null, so no summary line appears;
            // since days are already this person's history, every mark counts.
            val sum = staffAttendanceSummary(listOfNotNull(person), days).firstOrNull()
            if (sum != null) item {
                Text("Present ${sum.present} • Absent ${sum.absent} • Leave ${sum.leave}", fontWeight = FontWeight.SemiBold)
            }
            // When person is known but has no marks, the zero summary line still shows above this
            // message.
            if (days.isEmpty()) item { EmptyState("No attendance marked yet.") }
            items(days, key = { it.id }) { d ->
                Row(Modifier.fillMaxWidth()) {
                    Text(FlexibleDate.toDisplay(d.date), Modifier.weight(1f))
                    // A mark whose source is not MANUAL gets the source appended in lower case, so
                    // a LEAVE mark with source XYZ shows as "Leave (xyz)".
                    Text(staffStatusLabel(d.status) + if (d.source != "MANUAL") " (${d.source.lowercase()})" else "")
                }
            }
        }
    }
}
