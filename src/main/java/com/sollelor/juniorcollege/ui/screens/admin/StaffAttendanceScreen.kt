/*
 * The staff roll-call: pick a day, mark each active member of staff present, absent or on leave
 * (or all present at once), and save. Marks stay on screen until Save writes them all through
 * StaffAttendanceViewModel. Summary opens the staff attendance report.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateButton
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import java.time.LocalDate
import java.time.ZoneOffset

/** Daily staff attendance, a drawer screen. */
@Composable
fun StaffAttendanceScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The cast works only because the Application object is SollelorApp, which supplies the two
    // repositories the view model factory needs.
    val app = LocalContext.current.applicationContext as SollelorApp
    // viewModel() calls the factory only when this screen's owner has no StaffAttendanceViewModel
    // yet, so the staged marks survive recomposition and configuration changes instead of being
    // rebuilt empty.
    val vm: StaffAttendanceViewModel = viewModel(
        factory = viewModelFactory { initializer { StaffAttendanceViewModel(app.staffRepository, app.staffAttendanceRepository) } }
    )
    // Each flow is collected as Compose state, so an emission redraws the screen: state holds the
    // day and staged marks, loadedForDate gates Save, and alreadySavedCount feeds the counts line.
    val staff by vm.activeStaff.collectAsState()
    val state by vm.state.collectAsState()
    val loaded by vm.loadedForDate.collectAsState()
    val savedCount by vm.alreadySavedCount.collectAsState()

    AppScaffold(navController, "Staff Attendance", "staff_attendance", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // DateButton hands back the chosen day as yyyy-MM-dd, and it is turned into
                    // epoch millis at UTC midnight because setDate takes millis; converting at a
                    // local midnight instead could land on the neighbouring day when formatted in
                    // UTC.
                    DateButton("Date", state.date, { iso ->
                        vm.setDate(LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                    }, Modifier.fillMaxWidth())
                    // Only the listed active staff are counted, so a mark staged for anyone not in
                    // the list is ignored, and unmarked staff fall in no bucket: with 10 staff, 6
                    // marked present and 1 on leave, the line reads Present 6 • Absent 0 • Leave
                    // 1.
                    val counts = StaffAttendanceStatus.entries.associateWith { st -> staff.count { state.markedStatus[it.id] == st } }
                    Text(
                        "Present ${counts[StaffAttendanceStatus.PRESENT]} • Absent ${counts[StaffAttendanceStatus.ABSENT]} • " +
                            "Leave ${counts[StaffAttendanceStatus.LEAVE]}" + if (savedCount > 0) " • $savedCount saved earlier" else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Passes the ids of the staff on screen, so only they get marked; with no
                        // staff there is nothing to mark and the button is off.
                        OutlinedButton(onClick = { vm.markAllPresent(staff.map { it.id }) }, enabled = staff.isNotEmpty()) { Text("All present") }
                        // Save stays disabled until the chosen day's data has loaded, while a save
                        // runs, and when there are no staff, so neither an early tap nor a second
                        // tap during a save can start one.
                        Button(onClick = { vm.saveAttendance() }, enabled = loaded && !state.isSaving && staff.isNotEmpty()) {
                            Text(if (state.isSaving) "Saving…" else "Save")
                        }
                    }
                    OutlinedButton(onClick = { navController.navigate("staff_reports") }) { Text("Summary") }
                    // Shown only after the view model sets saved, and it names the day held in
                    // state.
                    if (state.saved) Text("Attendance saved for ${state.date}", color = MaterialTheme.colorScheme.primary)
                }
            }
            // This message is added below the header item rather than replacing it, so the date
            // and buttons stay usable with no staff.
            if (staff.isEmpty()) item { EmptyState("No active staff — add them in the Staff Directory.") }
            // Keying rows by staff id keeps each row tied to its person when the list reorders or
            // changes.
            items(staff, key = { it.id }) { s ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s.staffName, fontWeight = FontWeight.SemiBold)
                            if (s.designation.isNotBlank()) Text(s.designation, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per status, selected when it matches that person's staged mark;
                        // an unmarked person has no chip selected, and a tap stages the mark
                        // through vm.mark.
                        StaffAttendanceStatus.entries.forEach { st ->
                            FilterChip(
                                selected = state.markedStatus[s.id] == st,
                                onClick = { vm.mark(s.id, st) },
                                label = { Text(staffStatusLabel(st)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The word a status is shown as. */
internal fun staffStatusLabel(status: StaffAttendanceStatus): String = when (status) {
    // The when has no else branch, so adding a status to the enum stops compilation until it gets
    // a label here.
    StaffAttendanceStatus.PRESENT -> "Present"
    StaffAttendanceStatus.ABSENT -> "Absent"
    StaffAttendanceStatus.LEAVE -> "Leave"
}
