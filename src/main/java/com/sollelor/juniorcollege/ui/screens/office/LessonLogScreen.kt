/*
 * The lesson log: lessons taught, one line per period (date, period, class, subject, topic,
 * teacher), newest first, narrowed by teacher, class or subject, and a dialog to log a lesson. A
 * teacher's own staff record is preselected; lines are saved through OfficeRepository.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.LessonLogEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateButton
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.components.rememberMyStaff
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.launch

/** Lists the lessons taught and logs new ones as written by [userName]. */
@Composable
fun LessonLogScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The application object is reached by casting the context's applicationContext, so this
    // screen only works when the app class is SollelorApp; a different class would throw
    // ClassCastException.
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    val isAdmin = LocalIsAdmin.current
    // Lessons, staff and classes start as empty lists until each flow first emits, so the first
    // frames show no lessons and empty dropdowns. The list keeps the order observeLessons emits,
    // because nothing here sorts it.
    val lessons by app.officeRepository.observeLessons().collectAsState(initial = emptyList())
    val staff by app.staffRepository.observeAll().collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    // me is the signed-in user's staff record and may be null; it seeds the teacher in the add
    // dialog and limits a non-admin's choices there.
    val me = rememberMyStaff()
    // The id-to-name maps are rebuilt on each recomposition; a lesson whose staffId or classId is
    // missing from them falls back in the supporting line below.
    val staffName = staff.associate { it.id to it.staffName }
    val className = classes.associate { it.id to it.name }

    // A null filter means that filter is off, so all three start by showing every lesson.
    var staffFilter by remember { mutableStateOf<Long?>(null) }
    var classFilter by remember { mutableStateOf<Long?>(null) }
    var subjectFilter by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Subject choices come from the logged lessons themselves: blanks dropped, duplicates removed,
    // sorted. For example, subjects "Physics", "", "Maths", "Physics" give ["Maths", "Physics"].
    // The sort and the match are case-sensitive, so "physics" would be a separate entry.
    val subjects = lessons.map { it.subject }.filter { it.isNotBlank() }.distinct().sorted()
    // A lesson is shown only if it passes every active filter. For example, staffFilter 5 with the
    // other two null keeps each lesson whose staffId is 5, whatever its class or subject.
    val shown = lessons.filter {
        (staffFilter == null || it.staffId == staffFilter) && (classFilter == null || it.classId == classFilter) &&
            (subjectFilter == null || it.subject == subjectFilter)
    }

    AppScaffold(navController, "Lesson Log", "lesson_log", userName, onLogout) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The controls sit in the first list item, so they scroll away with the lessons rather
            // than staying fixed.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = { adding = true }) { Text("+ Log lesson") }
                    // The teacher filter offers every staff row, including inactive ones, unlike
                    // the add dialog, so older lessons can still be narrowed by their teacher.
                    ExposedDropdown("Teacher", staff.map { it.id to it.staffName }, staffFilter, { staffFilter = it },
                        Modifier.fillMaxWidth(), nullLabel = "All teachers", nullItem = -1L)
                    ExposedDropdown("Class", classes.map { it.id to it.name }, classFilter, { classFilter = it },
                        Modifier.fillMaxWidth(), nullLabel = "All classes", nullItem = -1L)
                    ExposedDropdown("Subject", subjects.map { it to it }, subjectFilter, { subjectFilter = it },
                        Modifier.fillMaxWidth(), nullLabel = "All subjects", nullItem = "")
                    // The count is of the filtered lessons, not all lessons.
                    Text("${shown.size} lesson(s)")
                }
            }
            // The same text covers both an empty log and filters that match nothing.
            if (shown.isEmpty()) item { Text("No lessons logged.") }
            // Keying by id keeps each row's identity when the filters change the list.
            items(shown, key = { it.id }) { l ->
                ListItem(
                    headlineContent = { Text("${l.subject}: ${l.topic}") },
                    supportingContent = {
                        Text(listOf(FlexibleDate.toDisplay(l.date), "Period ${l.period}", className[l.classId].orEmpty(),
                            staffName[l.staffId] ?: l.createdBy).filter { it.isNotBlank() }.joinToString(" • "))
                    },
                )
            }
        }
    }

    // The dialog's state is created inside this branch, so closing the dialog discards it and each
    // opening starts fresh.
    if (adding) {
        var staffId by remember { mutableStateOf(me?.id) }
        val myId = me?.id
        // If the staff record loads after the dialog opens, this fills the teacher once, without
        // overwriting a teacher already picked.
        LaunchedEffect(myId) { if (staffId == null && myId != null) staffId = myId }
        var date by remember { mutableStateOf(todayIso()) }
        var period by remember { mutableStateOf("") }
        var classId by remember { mutableStateOf<Long?>(null) }
        var subject by remember { mutableStateOf("") }
        var topic by remember { mutableStateOf("") }
        // periodNo is null for blank or non-numeric text; with the check below, "0" or "-2" also
        // keep Save disabled.
        val periodNo = period.trim().toIntOrNull()
        // A teacher logs for themselves; an administrator may log for any active teacher.
        val choices = staff.filter { it.isActive && !it.isDeleted && (isAdmin || it.id == myId) }
        // Save needs a positive period, a class, a subject and a topic; the teacher is not part of
        // that check. The save runs in the screen's scope and the dialog closes at once, so the
        // write goes on after the dialog is gone. The fallback to 0 for period is never reached,
        // because Save is disabled while periodNo is null.
        AlertDialog(onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(enabled = periodNo != null && periodNo > 0 && classId != null && subject.isNotBlank() && topic.isNotBlank(),
                    onClick = {
                        val row = LessonLogEntity(date = date, staffId = staffId, classId = classId, period = periodNo ?: 0,
                            subject = subject.trim(), topic = topic.trim())
                        scope.launch { app.officeRepository.saveLesson(row, userName) }
                        adding = false
                    }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
            title = { Text("Log lesson") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // If me is null, a non-admin sees an empty teacher list, because choices keeps
                    // only their own record.
                    LabeledDropdown("Teacher", choices, staffId, { it.staffName }, { it.id }, { staffId = it }, Modifier.fillMaxWidth())
                    DateButton("Date", date, { date = it }, Modifier.fillMaxWidth())
                    // The number keyboard is only a hint; typed text is still checked through
                    // periodNo.
                    OutlinedTextField(period, { period = it }, Modifier.fillMaxWidth(), label = { Text("Period") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    LabeledDropdown("Class", classes, classId, { it.name }, { it.id }, { classId = it }, Modifier.fillMaxWidth())
                    OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text("Subject") }, singleLine = true)
                    // Topic is not single-line, so a longer note of what was taught fits.
                    OutlinedTextField(topic, { topic = it }, Modifier.fillMaxWidth(), label = { Text("Topic taught") })
                }
            })
    }
}
