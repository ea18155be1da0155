/*
 * Compose screens for recording student achievements and handling staff leave requests, reading
 * from repositories on the app object through flows collected as state. AchievementsScreen lists
 * achievements, optionally narrowed to one student and then to a category, and opens
 * AchievementDialog for adding or editing. The dialog only builds an entity and hands it back
 * through onSave or onDelete, and the screen does the writing. LeaveRequestsScreen lists leave
 * requests, lets admins approve or reject them and lets staff cancel their own pending ones. An
 * approval also writes Leave rows to staff attendance for the working, unlocked days in the range.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.AskDeleteDialog
import com.sollelor.juniorcollege.ui.components.DateButton
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.components.rememberMyStaff
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.OfficeLogic
import com.sollelor.juniorcollege.util.YearLock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The same order drives the screen's filter chips and the dialog's chips, and the dialog's default
 * of "Sports" for a new row is the first entry.
 */
val ACH_CATEGORIES = listOf("Sports", "Academic", "Olympiad", "Cultural", "Other")
/**
 * Offered as chips in the dialog, where a new achievement starts at "College".
 */
val ACH_LEVELS = listOf("College", "Block", "District", "State", "National")

@Composable
fun AchievementsScreen(navController: NavController, userName: String, onLogout: () -> Unit, studentId: Long) {
    // Repositories are reached through the application object, so this cast requires the app's
    // Application class to be SollelorApp.
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    val isAdmin = LocalIsAdmin.current
    // Both lists start empty and fill when their flows emit, so a first frame can show "No
    // achievements recorded." and blank student names.
    val all by app.officeRepository.observeAchievements().collectAsState(initial = emptyList())
    val students by app.studentRepository.filterForList(null, null).collectAsState(initial = emptyList())
    // Id-to-student lookup used for every displayed name; an achievement whose student is not in
    // this list shows a blank name.
    val byId = students.associateBy { it.id }
    // Null means no category filter, which is what the "All" chip sets.
    var category by remember { mutableStateOf<String?>(null) }
    // A non-null row opens the dialog in edit mode; adding opens the same dialog with no row.
    var editing by remember { mutableStateOf<AchievementEntity?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Holds a row a non-admin asked to delete, which shows AskDeleteDialog until that dialog's
    // callback clears it.
    var askAch by remember { mutableStateOf<AchievementEntity?>(null) }

    // A studentId of zero or less means the screen covers all students: studentId 0 keeps every
    // row, while studentId 42 keeps only rows whose studentId is 42.
    val mine = all.filter { studentId <= 0L || it.studentId == studentId }
    // The category filter runs after the student filter, so chip counts below reflect only the
    // student scope.
    val shown = mine.filter { category == null || it.category == category }
    // The name stays blank until the student list has loaded.
    val title = if (studentId > 0L) "Achievements — ${byId[studentId]?.studentName ?: ""}" else "Achievements"
    AppScaffold(navController, title, "achievements?studentId={studentId}", userName, onLogout) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(category == null, { category = null }, { Text("All") })
                    // Counts come from mine, not shown, so picking one chip does not change the
                    // other chips' counts; a category with no rows in scope gets no chip at all.
                    ACH_CATEGORIES.forEach { c ->
                        val n = mine.count { it.category == c }
                        if (n > 0) {
                            FilterChip(category == c, { category = c }, { Text("$c ($n)") })
                        }
                    }
                }
            }
            item {
                OutlinedButton(onClick = { adding = true }) {
                    Text("+ Add achievement")
                }
            }
            if (shown.isEmpty()) item { Text("No achievements recorded.") }
            // Keying by uid keeps each card's identity stable when the list re-emits.
            items(shown, key = { it.uid }) { a ->
                Card(Modifier.fillMaxWidth().clickable { editing = a }) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // These chips have empty click handlers and act only as labels.
                            AssistChip(onClick = {}, label = { Text(a.category) })
                            Spacer(Modifier.width(6.dp))
                            AssistChip(onClick = {}, label = { Text(a.level) })
                        }
                        Text(a.title, fontWeight = FontWeight.SemiBold)
                        Text("${byId[a.studentId]?.studentName ?: ""} • ${FlexibleDate.toDisplay(a.date)}",
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // One dialog serves both add and edit, and every path out of it resets both flags.
    if (adding || editing != null) {
        AchievementDialog(
            existing = editing,
            fixedStudent = byId[studentId],
            students = students.filter { it.status.name == "ACTIVE" || it.id == editing?.studentId },
            studentName = { byId[it]?.studentName ?: "" },
            canDelete = editing != null,
            onDismiss = { adding = false; editing = null },
            onDelete = { row ->
                if (isAdmin) scope.launch { app.officeRepository.deleteAchievement(row) } else askAch = row
                adding = false; editing = null
            },
            onSave = { row ->
                scope.launch { app.officeRepository.saveAchievement(row, userName) }
                adding = false; editing = null
            })
    }
    askAch?.let { a ->
        AskDeleteDialog("Achievement: ${a.title} — ${byId[a.studentId]?.studentName ?: ""}",
            "achievements", a.uid, "notices") { askAch = null }
    }
}

/**
 * Holds the form state for one achievement and returns a built entity; it writes nothing itself.
 * When existing is non-null the fields start from it and Save copies it, so fields not edited
 * here, such as uid, carry over unchanged.
 */
@Composable
fun AchievementDialog(
    existing: AchievementEntity?,
    fixedStudent: StudentEntity?,
    students: List<StudentEntity>,
    studentName: (Long) -> String,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    onDelete: (AchievementEntity) -> Unit,
    onSave: (AchievementEntity) -> Unit
) {
    // Starts from the edited row, else the fixed student, else null; Save stays disabled while it
    // is null.
    var sid by remember { mutableStateOf(existing?.studentId ?: fixedStudent?.id) }
    var picking by remember { mutableStateOf(false) }
    // A new achievement defaults to todayIso() for its date.
    var date by remember { mutableStateOf(existing?.date ?: todayIso()) }
    var title by remember { mutableStateOf(existing?.title ?: "") }
    var category by remember { mutableStateOf(existing?.category ?: "Sports") }
    var level by remember { mutableStateOf(existing?.level ?: "College") }
    var position by remember { mutableStateOf(existing?.position ?: "") }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    // Save needs a chosen student and a non-blank title, so a title of only spaces keeps it
    // disabled and the sid!! calls never see null; title, position and notes are trimmed into the
    // row.
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = sid != null && title.isNotBlank(),
                onClick = {
                    val row = existing?.copy(studentId = sid!!, date = date, title = title.trim(),
                        category = category, level = level, position = position.trim(), notes = notes.trim())
                        ?: AchievementEntity(studentId = sid!!, date = date, title = title.trim(),
                            category = category, level = level, position = position.trim(), notes = notes.trim())
                    onSave(row)
                }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (existing == null) "Add achievement" else "Edit achievement") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The student can only be changed when the screen is not opened for one student.
                OutlinedButton(onClick = { if (fixedStudent == null) picking = true }, Modifier.fillMaxWidth()) {
                    // Shows the name from the screen's lookup, which is blank when the student is
                    // not in its list.
                    Text(sid?.let { studentName(it) } ?: "Choose student")
                }
                OutlinedTextField(value = title, onValueChange = { title = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Title") })
                OutlinedTextField(value = position, onValueChange = { position = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Position / result") }, singleLine = true)
                DateButton("Date", date, { date = it }, Modifier.fillMaxWidth())
                Text("Category", style = MaterialTheme.typography.labelMedium)
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    ACH_CATEGORIES.forEach { c ->
                        FilterChip(category == c, { category = c }, { Text(c) })
                    }
                }
                Text("Level", style = MaterialTheme.typography.labelMedium)
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    ACH_LEVELS.forEach { l ->
                        FilterChip(level == l, { level = l }, { Text(l) })
                    }
                }
                OutlinedTextField(value = notes, onValueChange = { notes = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notes") })
                // canDelete is true only in edit mode, so a new, unsaved row never offers Delete.
                if (canDelete && existing != null) {
                    TextButton(onClick = { onDelete(existing) }) {
                        Text("Delete", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        })
    // Picking a student sets sid and closes the picker in one step; dismissing leaves sid
    // unchanged.
    if (picking) {
        StudentPickerDialog(students, { picking = false }, { sid = it.id; picking = false })
    }
}

// ── Leave requests ──
@Composable
fun LeaveRequestsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The context is kept for the toast shown after an approval.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    val isAdmin = LocalIsAdmin.current
    val leaves by app.officeRepository.observeLeaves().collectAsState(initial = emptyList())
    val staff by app.staffRepository.observeAll().collectAsState(initial = emptyList())
    // Can be null; it picks the preselected staff member and decides who may cancel a request.
    val me = rememberMyStaff()

    var applying by remember { mutableStateOf(false) }
    var showAll by remember { mutableStateOf(false) }

    // The default view keeps pending requests and any request ending today or later, so an
    // APPROVED request that ended yesterday is hidden until showAll is on; dates compare as
    // strings, which follows calendar order only for fixed-width ISO text.
    val shown = leaves.filter { l -> showAll || l.status == "PENDING" || l.toDate >= todayIso() }

    // Saves the decision; an approval also marks each working, unlocked day as Leave in staff attendance.
    suspend fun decide(l: LeaveRequestEntity, approve: Boolean) {
        // The decision is saved before any attendance work, so it stands even if no attendance
        // days result.
        app.officeRepository.saveLeave(l.copy(status = if (approve) "APPROVED" else "REJECTED",
            decidedBy = userName, decidedAt = System.currentTimeMillis()))
        // Rejections, and requests not linked to a staff id, stop after the status change.
        if (!approve || l.staffId == null) return
        // Takes one snapshot of the holidays instead of observing them; deleted holidays do not
        // exclude any day.
        val holidays = app.holidayRepository.observeAll().first().filter { !it.isDeleted }.map { it.date }.toSet()
        // Holidays are removed by leaveDates and days in locked years are dropped, so a three-day
        // range with one holiday and one locked day yields one date.
        val days = OfficeLogic.leaveDates(l.fromDate, l.toDate, holidays).filterNot { YearLock.locked(it) }
        app.staffAttendanceRepository.saveAttendance(days.map {
            // Each row's note is the reason prefixed with "Leave: " and cut to 200 characters.
            StaffAttendanceEntity(0L, l.staffId, it, StaffAttendanceStatus.LEAVE, "Leave: ${l.reason}".take(200), source = "LEAVE")
        })
        // The count reports the days actually written, after the holiday and lock filters.
        toast(context, "Approved — ${days.size} day(s) marked Leave in Staff Attendance")
    }

    AppScaffold(navController, "Leave Requests", "leave_requests", userName, onLogout) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row {
                    OutlinedButton(onClick = { applying = true }) { Text("+ Apply leave") }
                    Spacer(Modifier.width(8.dp))
                    FilterChip(showAll, { showAll = !showAll },
                        { Text(if (showAll) "All" else "Upcoming/pending") })
                }
            }
            if (shown.isEmpty()) item { Text("No leave requests.") }
            // Admins decide through the cards of leaveRequestCards; staff see their own requests below.
            if (isAdmin) leaveRequestCards(shown, isAdmin, navController, scope, app, userName, context) else items(shown) { l ->
                val who = if (isAdmin) l.staffName else ""
                ListItem(
                    headlineContent = { Text("$who  ${FlexibleDate.toDisplay(l.fromDate)} – ${FlexibleDate.toDisplay(l.toDate)}") },
                    supportingContent = {
                        Text((if (l.reason.isNotEmpty()) "${l.reason} • " else "") + l.status)
                    },
                    trailingContent = {
                        if (isAdmin && l.status == "PENDING") {
                            Row {
                                TextButton(onClick = { scope.launch { decide(l, true) } }) { Text("Approve") }
                                TextButton(onClick = { scope.launch { decide(l, false) } }) {
                                    Text("Reject", color = MaterialTheme.colorScheme.error)
                                }
                            }
                        } else if (l.status == "PENDING" && !isAdmin && me != null && l.staffId == me.id) {
                            TextButton(onClick = {
                                scope.launch { app.officeRepository.saveLeave(l.copy(status = "CANCELLED")) }
                            }) { Text("Cancel", color = MaterialTheme.colorScheme.error) }
                        }
                    })
            }
        }
    }

    if (applying) {
        // A non-admin is preselected as themselves and an admin must choose.
        var staffId by remember { mutableStateOf(if (!isAdmin && me != null) me.id else null) }
        val myId = me?.id
        // me may load after the dialog opens, so this fills staffId once myId turns non-null, for
        // non-admins only.
        LaunchedEffect(myId) { if (!isAdmin && staffId == null && myId != null) staffId = myId }
        var from by remember { mutableStateOf(todayIso()) }
        var to by remember { mutableStateOf(todayIso()) }
        var reason by remember { mutableStateOf("") }
        var leaveType by remember { mutableStateOf("CL") }
        // Non-admins see only their own record in the dropdown.
        val activeStaff = staff.filter { it.isActive && !it.isDeleted && (isAdmin || it.id == myId) }
        // Guard against overlapping an existing live request for the same staff.
        val clash = staffId?.let { sid ->
            leaves.firstOrNull {
                // Rejected and cancelled requests do not block a new one; pending and approved
                // ones do when their range overlaps.
                it.staffId == sid && it.status != "REJECTED" && it.status != "CANCELLED" &&
                    OfficeLogic.overlaps(from, to, it.fromDate, it.toDate)
            }
        }
        AlertDialog(onDismissRequest = { applying = false },
            confirmButton = {
                TextButton(enabled = staffId != null && to >= from && clash == null,
                    onClick = {
                        val sid = staffId!!
                        val name = activeStaff.firstOrNull { it.id == sid }?.staffName ?: ""
                        scope.launch {
                            app.officeRepository.saveLeave(LeaveRequestEntity(staffId = sid, staffName = name,
                                fromDate = from, toDate = to, leaveType = leaveType, reason = reason.trim(),
                                status = "PENDING", requestedBy = userName))
                        }
                        applying = false
                    }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { applying = false }) { Text("Cancel") } },
            title = { Text("Apply leave") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    LabeledDropdown("Staff member", activeStaff, staffId,
                        { it.staffName }, { it.id }, { staffId = it }, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    // Moving From past To pulls To forward to the same day, keeping the range
                    // valid.
                    DateButton("From", from, { from = it; if (to < it) to = it }, Modifier.fillMaxWidth())
                    DateButton("To", to, { to = it }, Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("CL" to "Casual (CL)", "ML" to "Medical (ML)", "OTHER" to "Other").forEach { (k, label) ->
                            FilterChip(leaveType == k, { leaveType = k }, { Text(label) })
                        }
                    }
                    OutlinedTextField(value = reason, onValueChange = { reason = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("Reason") })
                    // This preview passes no holidays, so it can exceed the number of days later
                    // marked on approval.
                    val days = OfficeLogic.leaveDates(from, to, emptySet()).size
                    Text("$days working day(s) (Sundays not counted)", style = MaterialTheme.typography.bodySmall)
                    // Shows the range of the first overlapping live request found.
                    if (clash != null) Text(
                        "Overlaps a leave already applied for (${FlexibleDate.toDisplay(clash.fromDate)} – " +
                            "${FlexibleDate.toDisplay(clash.toDate)}).",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            })
    }
}
