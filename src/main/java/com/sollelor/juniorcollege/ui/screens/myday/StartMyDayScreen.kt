/*
 * My day: the signed-in member of staff (the staff record whose login username is theirs) checks
 * in for today, which marks them present, and sees today's periods from the timetable with their
 * bell times, and the classes they cover for absent colleagues. A login not linked to a staff
 * record is told so.
 */
package com.sollelor.juniorcollege.ui.screens.myday

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.util.TimetableClock
import com.sollelor.juniorcollege.util.TimetableLive
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** Source of a staff attendance mark made by checking in on My day. */
const val CHECK_IN_SOURCE = "CHECKIN"

/** My day (a drawer screen). */
@Composable
fun StartMyDayScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // Today's date is read once, when the screen first composes, and not again while it stays
    // open.
    val today = remember { LocalDate.now().toString() }
    // The weekday used to pick timetable entries is likewise taken once.
    val weekday = remember { TimetableLive.today() }
    val userId by app.sessionManager.userId.collectAsState(initial = null)
    // The user row is looked up again whenever the session's id changes; while it is null,
    // including when there is no id, the card shows Loading….
    val user by produceState<UserEntity?>(null, userId) { value = userId?.let { app.database.userDao().findById(it) } }
    val staff by app.staffRepository.observeAll().collectAsState(initial = emptyList())
    val marks by app.staffAttendanceRepository.observeDay(today).collectAsState(initial = emptyList())
    val entries by app.timetableRepository.observeEntries().collectAsState(initial = emptyList())
    val subs by app.timetableRepository.observeSubstitutions().collectAsState(initial = emptyList())
    val periods by app.timetableRepository.observePeriods().collectAsState(initial = emptyList())
    val bellsJson by app.timetableRepository.observeSetting("timetable:bells").collectAsState(initial = "")
    val holidays by app.holidayRepository.observeLive().collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    val streams by app.masterRepository.allStreams().collectAsState(initial = emptyList())
    val sections by app.masterRepository.sections().collectAsState(initial = emptyList())

    // A staff record counts as the user's when it is not deleted, has a login, and that login
    // equals the username after trimming and ignoring case, e.g. " Teacher1" matches "teacher1";
    // the first such record wins.
    val me = user?.let { u -> staff.firstOrNull { !it.isDeleted && it.login.isNotBlank() && it.login.trim().equals(u.username.trim(), true) } }
    // Today's mark for that staff member, whatever saved it; a mark from the roll-call also hides
    // the check-in button.
    val mark = me?.let { m -> marks.firstOrNull { it.staffId == m.id } }
    // The clock is rebuilt from the bell setting and the period list on each recomposition, so a
    // change to either shows at once.
    val clock = TimetableClock.Clock(TimetableClock.parseBells(bellsJson), periods)
    // Class, stream and section names joined by spaces, skipping any not found, e.g. XI Science A.
    fun group(e: TimetableEntryEntity) = listOfNotNull(
        classes.firstOrNull { it.id == e.classId }?.name, streams.firstOrNull { it.id == e.streamId }?.name,
        sections.firstOrNull { it.id == e.sectionId }?.name,
    ).joinToString(" ")
    // A period without times has a window before midnight, which is not shown.
    fun time(e: TimetableEntryEntity) = (clock.win(e) as? TimetableClock.Window)?.takeIf { it.start >= 0 }
        ?.let { "%02d:%02d".format(it.start / 60, it.start % 60) } ?: ""
    // Today's own periods, then the covers given to me, by period.
    val lines = if (me == null) emptyList() else {
        // Own periods are today's weekday entries that list this staff id among their teachers,
        // each paired with a blank note.
        val own = entries.filter { it.day == weekday && me.id in it.teachers() }.map { it to "" }
        // Covers are today's substitutions naming this staff member as the substitute; each
        // borrows the matching timetable entry for its subject, or a bare entry holding only
        // class, stream, section, day and period when none matches.
        val covers = subs.filter { it.date == today && it.substituteStaffId == me.id }.mapNotNull { s ->
            val e = entries.firstOrNull { it.day == weekday && it.period == s.period && it.classId == s.classId && it.streamId == s.streamId && it.sectionId == s.sectionId }
                ?: TimetableEntryEntity(classId = s.classId, streamId = s.streamId, sectionId = s.sectionId, day = weekday, period = s.period)
            // The note names the colleague being covered, or ? when their staff record is not
            // found.
            e to "Cover for ${staff.firstOrNull { it.id == s.originalStaffId }?.staffName ?: "?"}"
        }
        (own + covers).sortedBy { it.first.period }
    }
    // Only a holiday on today's date is shown, and it does not hide the check-in or the periods.
    val holiday = holidays.firstOrNull { it.date == today }

    AppScaffold(navController = navController, title = "My day", currentRoute = "start_my_day", userName = userName, onLogout = onLogout) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // English day and month names are used whatever the device language.
                Text(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)), style = MaterialTheme.typography.titleMedium)
                holiday?.let { Text("Holiday: ${it.note.ifBlank { "Holiday" }}", color = MaterialTheme.colorScheme.primary) }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The branches go in order: user still loading, login not linked to a
                        // staff record, not checked in yet, then the saved status.
                        when {
                            user == null -> Text("Loading…")
                            me == null -> Text(
                                "Your login isn't linked to your staff record yet, so My day and check-in don't show. Ask the administrator (Staff Directory → Login username).",
                                color = MaterialTheme.colorScheme.error,
                            )
                            mark == null -> {
                                Text("Good day, ${me.staffName}. You have not checked in today.")
                                Button(onClick = {
                                    scope.launch {
                                        // A mark saved meanwhile (e.g. by the roll-call) is kept.
                                        if (app.staffAttendanceRepository.find(me.id, today) == null) {
                                            // The check-in time goes into the note, e.g. Checked
                                            // in at 08:05, and the mark is saved as PRESENT with
                                            // the check-in source.
                                            val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                                            app.staffAttendanceRepository.saveAttendance(listOf(
                                                StaffAttendanceEntity(staffId = me.id, date = today, status = StaffAttendanceStatus.PRESENT, note = "Checked in at $now", source = CHECK_IN_SOURCE),
                                            ))
                                        }
                                    }
                                }) { Text("Check in") }
                            }
                            else -> Text(
                                when (mark.status) {
                                    // A present mark adds its note, so a check-in shows present
                                    // today · Checked in at 08:05.
                                    StaffAttendanceStatus.PRESENT -> "${me.staffName}: present today" + (mark.note.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
                                    StaffAttendanceStatus.ABSENT -> "${me.staffName}: marked absent today"
                                    StaffAttendanceStatus.LEAVE -> "${me.staffName}: on leave today"
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
            // The periods and the timetable link appear only for a login linked to a staff record.
            if (me != null) {
                item { Text("Today's periods (${lines.size})", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary) }
                if (lines.isEmpty()) item { Text("No periods for you today.") }
                // The note is part of the key, so an own period and a cover built from the same
                // entry get different keys; LazyColumn needs every key to be unique.
                items(lines, key = { "${it.first.id}_${it.first.period}_${it.second}" }) { (e, note) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        // A period whose time is not shown reads as just its number, e.g. P3.
                        Text("P${e.period} ${time(e)}", Modifier.width(110.dp), style = MaterialTheme.typography.labelLarge)
                        Column {
                            // Blank parts are dropped, so an entry with a blank subject shows only
                            // its group.
                            Text(listOf(group(e), e.subject).filter { it.isNotBlank() }.joinToString(" · "))
                            if (note.isNotBlank()) Text(note, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Opens the timetable route in view mode.
                item { OutlinedButton(onClick = { navController.navigate(Routes.timetable("view")) }) { Text("Open timetable") } }
            }
        }
    }
}
