/*
 * Invigilation duties: pick an exam, see its duties (day, sitting, room, invigilator) and each
 * member of staff's duty count so far, add a duty, and share the duty chart as a PDF. A member of
 * staff cannot be put on two duties in the same sitting.
 */
package com.sollelor.juniorcollege.ui.screens.office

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateButton
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/** The sittings of an exam day. */
private val SITTINGS = listOf("Morning", "Afternoon")

/** Invigilation duties of one exam, the duty counts and the duty chart PDF. */
@Composable
fun InvigilationScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // Exams feed the picker below by name only.
    val exams by app.examModuleRepository.observeExams().collectAsState(initial = emptyList())
    val rooms by app.examRoomRepository.observeAll().collectAsState(initial = emptyList())
    val staff by app.staffRepository.observeAll().collectAsState(initial = emptyList())
    // Duty counts take no exam argument, so the Duties so far list is not narrowed to the chosen
    // exam.
    val counts by app.officeRepository.observeDutyCounts().collectAsState(initial = emptyList())
    // Null until an exam is picked; duties are looked up by this name.
    var examName by remember { mutableStateOf<String?>(null) }
    // remember keyed on examName builds one flow per chosen exam, so collection restarts only when
    // the exam changes. With no exam chosen, the duties are an empty list.
    val dutiesFlow = remember(examName) { examName?.let { app.officeRepository.observeDuties(it) } ?: flowOf(emptyList()) }
    val duties by dutiesFlow.collectAsState(initial = emptyList())
    var adding by remember { mutableStateOf(false) }

    AppScaffold(navController, "Invigilation", "invigilation", userName, onLogout) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // Options pair each exam name with itself, and distinct keeps one entry per name,
                // so two exam rows both named Midterm give a single option.
                ExposedDropdown("Exam", exams.map { it.name to it.name }.distinct(), examName, { examName = it }, Modifier.fillMaxWidth())
            }
            // examName is a delegated var and cannot be smart-cast, so it is copied to a local val
            // for the null check and the lambdas.
            val exam = examName
            if (exam == null) {
                item { Text("Choose an exam to see its invigilation duties.") }
            } else {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { adding = true }) { Text("+ Add duty") }
                        // Share is disabled while the exam has no duties. The click passes the
                        // duties and counts as they are at that moment.
                        OutlinedButton(enabled = duties.isNotEmpty(), onClick = {
                            scope.launch { shareInvigilationPdf(app, context, exam, duties, counts) }
                        }) { Text("Share PDF") }
                    }
                }
                if (duties.isEmpty()) item { Text("No duties for this exam.") }
                // Keyed by duty id.
                items(duties, key = { it.id }) { d ->
                    ListItem(
                        headlineContent = { Text(d.staffName) },
                        supportingContent = { Text("${FlexibleDate.toDisplay(d.date)} • ${d.session} • ${d.roomName}") },
                    )
                }
            }
            // This section shows whether or not an exam is chosen.
            item { Text("Duties so far", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp)) }
            if (counts.isEmpty()) item { Text("No duties counted yet.") }
            // The count- prefix keeps these keys apart from the duty ids used earlier in the same
            // list.
            items(counts, key = { "count-${it.staffId}" }) { c ->
                Text("${c.staffName}: ${c.duties}")
            }
        }
    }

    // Copied again for the same smart-cast reason; the dialog opens only when an exam is chosen.
    val exam = examName
    if (adding && exam != null) {
        // These remembers sit inside the if, so date, sitting, room and invigilator reset each
        // time the dialog opens.
        var date by remember { mutableStateOf(todayIso()) }
        var sitting by remember { mutableStateOf(SITTINGS.first()) }
        var room by remember { mutableStateOf<String?>(null) }
        var staffId by remember { mutableStateOf<Long?>(null) }
        // Only active, non-deleted staff are offered, and the saved staffName is looked up in this
        // same list.
        val active = staff.filter { it.isActive && !it.isDeleted }
        // One member of staff can watch only one room in a sitting.
        val busy = duties.any { it.staffId == staffId && it.date == date && it.session == sitting }
        // Save needs a room, an invigilator and no clash. busy checks only this exam's duties,
        // matching staff id, date string and sitting, so the same person is refused for a second
        // Morning on the same date but allowed the Afternoon. The dialog closes before addDuty
        // finishes, and the new duty arrives through the duties flow.
        AlertDialog(onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(enabled = staffId != null && room != null && !busy, onClick = {
                    val sid = staffId!!
                    val d = InvigilationDutyEntity(examName = exam, date = date, session = sitting, roomName = room!!,
                        staffId = sid, staffName = active.firstOrNull { it.id == sid }?.staffName.orEmpty())
                    scope.launch { app.officeRepository.addDuty(d) }
                    adding = false
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
            title = { Text("Add duty") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    DateButton("Date", date, { date = it }, Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per sitting, with exactly one selected at a time.
                        SITTINGS.forEach { s -> FilterChip(sitting == s, { sitting = s }, { Text(s) }) }
                    }
                    // Deleted rooms are left out. Each room's name is both its value and its
                    // label, and is what the duty stores.
                    ExposedDropdown("Room", rooms.filter { !it.isDeleted }.map { it.name to it.name }, room, { room = it }, Modifier.fillMaxWidth())
                    LabeledDropdown("Invigilator", active, staffId, { it.staffName }, { it.id }, { staffId = it }, Modifier.fillMaxWidth())
                    // Shown while busy is true, the same condition that disables Save.
                    if (busy) Text("Already on duty in this sitting.",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            })
    }
}
