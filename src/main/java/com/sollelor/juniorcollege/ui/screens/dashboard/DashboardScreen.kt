/*
 * The dashboard, the first screen after sign-in: today's student attendance (overall and by
 * batch), the student counts and the class × stream strength table, today's staff attendance with
 * Present/Absent/Leave marking, the periods that need a cover teacher with a substitute picker,
 * the "Needs attention" shortcuts, today's command center (everything pending, by urgency),
 * birthdays of students and staff, and the latest notices. Counts come from DashboardViewModel;
 * the command center is built on demand by CommandCenterBuilder.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.ui.theme.DangerRed
import com.sollelor.juniorcollege.ui.theme.SuccessGreen
import com.sollelor.juniorcollege.ui.theme.TotalOrange
import com.sollelor.juniorcollege.util.StudentStats
import com.sollelor.juniorcollege.util.TimetableLogic

/** The dashboard (route `dashboard`), a drawer screen for the signed-in [userName]. */
@Composable
fun DashboardScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // Kept separately for the birthday lists below, which take a Context.
    val context = LocalContext.current
    // Built once per ViewModel store. The initializer passes twelve repositories, in the order
    // DashboardViewModel's constructor takes them.
    val vm: DashboardViewModel = viewModel(factory = viewModelFactory {
        initializer {
            DashboardViewModel(
                app.studentRepository, app.attendanceRepository, app.masterRepository, app.noticeRepository,
                app.examModuleRepository, app.staffRepository, app.staffAttendanceRepository,
                app.contactLogRepository, app.enquiryRepository, app.timetableRepository,
                app.admissionSettingsRepository, app.holidayRepository,
            )
        }
    })
    val state by vm.state.collectAsState()
    val staffToday by vm.staffAttendanceToday.collectAsState()
    val batches by vm.batchAttendanceToday.collectAsState()
    val matrix by vm.strengthMatrix.collectAsState()
    val live by vm.liveInputs.collectAsState()
    val notices by vm.latestNotices.collectAsState()
    val atRisk by vm.atRiskCount.collectAsState()
    // These six stay as State objects instead of delegates. Their .value is read here, and the
    // State itself is passed on to NeedsAttentionContent and BirthdayListContent.
    val absentStreakCount = vm.absentStreakCount.collectAsState()
    val followUpsDue = vm.followUpsDue.collectAsState()
    val enquiriesDue = vm.enquiryFollowUpsDue.collectAsState()
    val admissionActions = vm.admissionActions.collectAsState()
    val coverNeeded = vm.coverNeededToday.collectAsState()
    val birthdays = vm.birthdaysToday.collectAsState()

    AppScaffold(navController, "Dashboard", Routes.HOME, userName, LogoutAction(onLogout)) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Welcome, $userName", style = MaterialTheme.typography.titleMedium)

            // ── Today's student attendance ──
            SectionCard("Today's attendance") {
                // With nothing marked, the counts and the percentage are skipped, so no figure is
                // shown for an empty day.
                if (state.todayMarked == 0) Text("No attendance marked yet today.")
                else {
                    Text("Present ${state.todayPresent}  •  Absent ${state.todayAbsent}  •  Marked ${state.todayMarked}")
                    // One decimal place. Below 75 shows red, so 74.9 is red and 75.0 is green; the
                    // percentage itself comes from the ViewModel.
                    Text("%.1f%% present".format(state.todayPercent), fontWeight = FontWeight.SemiBold,
                        color = if (state.todayPercent < 75.0) DangerRed else SuccessGreen)
                }
                // Batch lines are listed even when the overall block above says nothing is marked.
                batches.forEach { b -> Text("${b.label}: ${b.present} / ${b.total} present") }
            }

            // ── Students ──
            SectionCard("Students") {
                Text("${state.activeStudents} active of ${state.totalStudents}", fontWeight = FontWeight.SemiBold)
                // Each label and count pair is rendered by BreakdownLabel and joined with bullets.
                Text(listOf("Boys" to state.boys, "Girls" to state.girls).joinToString("  •  ", transform = BreakdownLabel))
                Text(listOf("Inactive" to state.inactiveStudents, "Passed out" to state.passedOut,
                    "Ex-regular" to state.exRegular, "Discontinued" to state.discontinued)
                    .joinToString("  •  ", transform = BreakdownLabel), style = MaterialTheme.typography.bodySmall)
                // The strength table appears only when the matrix has at least one class row.
                if (matrix.rows.isNotEmpty()) StrengthTable(matrix)
            }

            // ── Needs attention ──
            val shown = listOf(absentStreakCount.value, followUpsDue.value, enquiriesDue.value, admissionActions.value, coverNeeded.value)
            // The card appears only if at least one of the five counts is positive.
            // NeedsAttentionContent gets both the plain values and their State objects. The value
            // it returns is called with the Card's content scope.
            if (shown.any { it > 0 }) {
                Card(Modifier.fillMaxWidth()) {
                    NeedsAttentionContent(
                        absentStreakCount.value, followUpsDue.value, enquiriesDue.value, admissionActions.value,
                        coverNeeded.value > 0, navController,
                        absentStreakCount, followUpsDue, enquiriesDue, admissionActions, coverNeeded,
                    )(this)
                }
            }
            // Shown only when at least one student is at risk; tapping opens the at_risk_students
            // route.
            if (atRisk > 0) {
                OutlinedButton(onClick = { navController.navigate("at_risk_students") }, modifier = Modifier.fillMaxWidth()) {
                    Text("$atRisk student(s) at risk (attendance or marks)")
                }
            }

            // ── Staff today ──
            SectionCard("Staff today") {
                // Not marked is derived, not stored. For example, total 20 with 12 present, 2
                // absent and 1 on leave gives 5 not marked.
                Text("Present ${staffToday.present}  •  Absent ${staffToday.absent}  •  Leave ${staffToday.leave}  •  " +
                    "Not marked ${staffToday.total - staffToday.present - staffToday.absent - staffToday.leave}")
                // live is null until its inputs load; until then only the counts line is shown.
                live?.let { li ->
                    li.staff.filter { it.isActive && !it.isDeleted }.forEach { s ->
                        HorizontalDivider(Modifier.padding(vertical = 2.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(s.staffName, Modifier.weight(1f))
                            // There is one button per status, labelled with its first letter. The
                            // staff member's current status is drawn heavy and in its colour, and
                            // the others are dimmed. Tapping records that status for today.
                            StaffAttendanceStatus.entries.forEach { st ->
                                val on = li.status[s.id] == st
                                TextButton(onClick = { vm.markToday(s.id, st) }) {
                                    Text(st.name.take(1), fontWeight = if (on) FontWeight.Black else FontWeight.Normal,
                                        color = if (on) statusColor(st) else MaterialTheme.colorScheme.outline)
                                }
                            }
                        }
                    }
                }
            }

            // ── Cover needed ──
            live?.let { li ->
                val needs = TimetableLogic.coverNeeds(
                    li.entries.filterNot { li.isExamPeriod(li.date, it.classId, it.streamId, it.sectionId, it.period) },
                    li.date, li.status, li.subs,
                )
                // Periods whose class, stream, section and period fall in an exam are dropped
                // before coverNeeds runs. The section is shown only if some need remains.
                if (needs.isNotEmpty()) SectionCard("Cover today") {
                    needs.forEach { need ->
                        val e = need.entry
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // trim only removes a trailing space left when the subject is
                                // empty; an empty label still leaves a double space inside.
                                Text("P${e.period} ${li.label(e.classId, e.streamId, e.sectionId)} ${e.subject}".trim())
                                // A staff id missing from the name map shows "?". The line is red
                                // while no substitution exists and green once one does.
                                Text("${li.staffNames[need.absentStaffId] ?: "?"} away" +
                                    (need.substitution?.let { " — covered by ${li.staffNames[it.substituteStaffId] ?: "?"}" } ?: ""),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (need.substitution == null) DangerRed else SuccessGreen)
                            }
                            // Free substitutes: active staff not away today and not teaching this period.
                            val busy = li.entries.filter { it.period == e.period }.flatMap { it.teachers() }.toSet() +
                                li.subs.filter { it.period == e.period }.map { it.substituteStaffId }
                            // Staff with no status marked today still count as free; only ABSENT
                            // and LEAVE exclude someone.
                            val free = li.staff.filter {
                                it.isActive && !it.isDeleted && it.id !in busy &&
                                    li.status[it.id] != StaffAttendanceStatus.ABSENT && li.status[it.id] != StaffAttendanceStatus.LEAVE
                            }
                            // Picking a name assigns that substitute to this need for the
                            // displayed date, recording the signed-in user.
                            SubstitutePicker(free.map { it.id to it.staffName }) { subId -> vm.assignCover(need, subId, li.date, userName) }
                        }
                    }
                }
            }

            // Always shown, but it builds nothing until its button is pressed.
            CommandCenterCard(app, navController)

            // ── Birthdays ──
            val staffBirthdays = live?.let { li ->
                val today = li.date
                // live.date is treated as yyyy-MM-dd. Characters 5–6 are the month and 8–9 the
                // day, which birthdayOn compares. A shorter date string would make substring
                // throw.
                li.staff.filter { it.isActive && !it.isDeleted && it.birthdayOn(today.substring(5, 7), today.substring(8, 10)) }
            }.orEmpty()
            if (birthdays.value.isNotEmpty()) SectionCard("Student birthdays today 🎂") { BirthdayListContent(birthdays, context) }
            if (staffBirthdays.isNotEmpty()) SectionCard("Staff birthdays today 🎂") {
                // StaffBirthdayListContent is constructed and invoked in place, inside the card's
                // column scope.
                with(StaffBirthdayListContent(staffBirthdays, context)) { invoke() }
            }

            // ── Notices ──
            SectionCard("Latest notices") {
                if (notices.isEmpty()) Text("No notices.", color = MaterialTheme.colorScheme.outline)
                notices.forEach { n -> Text("${n.noticeDate}  ${n.title}") }
                // The Notices navigation object is created on each recomposition and passed as a
                // function reference.
                TextButton(onClick = NavigateToNotices(navController)::invoke) { Text("All notices") }
            }
        }
    }
}

/** Class × stream table of active students with row and column totals. */
@Composable
private fun StrengthTable(m: StudentStats.Matrix) {
    // Columns have fixed widths, so a wide table scrolls sideways instead of squeezing.
    Column(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState())) {
        @Composable
        fun line(label: String, cells: List<String>, bold: Boolean) = Row {
            val w = if (bold) FontWeight.SemiBold else FontWeight.Normal
            // The label column is 96dp and each cell 72dp. Because every row uses these same
            // widths, the columns line up without a grid.
            Text(label, Modifier.width(96.dp), fontWeight = w)
            cells.forEach { Text(it, Modifier.width(72.dp), fontWeight = w) }
        }
        // The header row is the matrix's first header, then its column names, then "Total".
        line(m.firstHeader, m.columns + "Total", true)
        // Each class row's cells are turned into text, with the row total added as the last cell.
        m.rows.forEach { r -> line(r.label, r.cells.map { "$it" } + "${r.total}", false) }
        // The grand row sums each column and is bold like the header.
        m.grand.let { g -> line(g.label, g.cells.map { "$it" } + "${g.total}", true) }
    }
}

/** An "Assign" button opening the list of [free] staff (id to name); picking one calls [onPick]. */
@Composable
private fun SubstitutePicker(free: List<Pair<Long, String>>, onPick: (Long) -> Unit) {
    // Each picker has its own open flag, so only the menu whose button was tapped opens.
    var open by remember { mutableStateOf(false) }
    // The button is disabled when no free staff exist, so the menu can never open empty.
    TextButton(onClick = { open = true }, enabled = free.isNotEmpty()) { Text("Assign") }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        free.forEach { (id, name) ->
            DropdownMenuItem(text = { Text(name) }, onClick = { open = false; onPick(id) })
        }
    }
}

/**
 * Today's command center: a button that builds the report of everything pending, then the items
 * by urgency; an item with a target route opens it when tapped.
 */
@Composable
private fun CommandCenterCard(app: SollelorApp, navController: NavController) {
    // A request counter. 0 means never asked; each increment restarts the LaunchedEffect keyed on
    // it.
    var requested by remember { mutableStateOf(0) }
    var report by remember { mutableStateOf<CommandCenter.Report?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(requested) {
        // On first composition the effect runs with 0 and does nothing, so the report is built
        // only after a tap.
        if (requested == 0) return@LaunchedEffect
        failed = null
        // Any exception while building becomes a failure message, with "Failed" when the exception
        // has no message. In that case report stays null.
        report = runCatching { CommandCenterBuilder(app).build() }.onFailure { failed = it.message ?: "Failed" }.getOrNull()
    }
    SectionCard("Command center") {
        val r = report
        // The branches are tested in order. A failure is checked before a missing report, so an
        // error replaces the spinner.
        when {
            requested == 0 -> OutlinedButton(onClick = { requested++ }) { Text("What needs attention today?") }
            failed != null -> Text("Could not build the report: $failed", color = DangerRed)
            r == null -> CircularProgressIndicator()
            else -> {
                Text("${r.college}  •  ${r.dateText}" + (r.holiday?.let { "  •  $it" } ?: ""), fontWeight = FontWeight.SemiBold)
                if (r.items.isEmpty()) Text("Nothing pending. 🎉")
                r.items.forEach { item -> CommandCenterItemRow(item, navController) }
                // The old report is cleared first, so the spinner shows while the incremented
                // counter relaunches the build.
                TextButton(onClick = { report = null; requested++ }) { Text("Refresh") }
            }
        }
    }
}

@Composable
private fun CommandCenterItemRow(item: CommandCenter.Item, navController: NavController) {
    // The route is copied to a local so the click lambda captures a non-null value. An item
    // without a route gets no click handler.
    val route = item.targetRoute
    Column(
        Modifier.fillMaxWidth()
            .then(if (route != null) Modifier.clickable { navController.navigate(route) } else Modifier)
            .padding(vertical = 4.dp)
    ) {
        HorizontalDivider()
        Text("${item.count} ${item.title}", color = levelColor(item.level), fontWeight = FontWeight.SemiBold)
        // At most five detail lines are shown. For example, 8 details show five lines plus "… and
        // 3 more".
        item.details.take(5).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (item.details.size > 5) Text("… and ${item.details.size - 5} more", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * RED and ORANGE reuse the theme's danger and total colours; YELLOW and INFO use fixed colours.
 */
private fun levelColor(level: CommandCenter.Level): Color = when (level) {
    CommandCenter.Level.RED -> DangerRed
    CommandCenter.Level.ORANGE -> TotalOrange
    CommandCenter.Level.YELLOW -> Color(0xFF9A7D00)
    CommandCenter.Level.INFO -> Color(0xFF1565C0)
}

/**
 * This when must cover every StaffAttendanceStatus entry. The marking row above makes a button for
 * each entry, so adding a status also needs a colour here or this will not compile.
 */
private fun statusColor(s: StaffAttendanceStatus): Color = when (s) {
    StaffAttendanceStatus.PRESENT -> SuccessGreen
    StaffAttendanceStatus.ABSENT -> DangerRed
    StaffAttendanceStatus.LEAVE -> TotalOrange
}
