/*
 * Staff meetings in their plainest form: the meetings recorded so far (date, title, notes), latest
 * first, and a dialog to record one. The rows live in the staff meetings table and travel with
 * the sync.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.sollelor.juniorcollege.data.local.entity.StaffMeetingEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateButton
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.launch

/** Lists the staff meetings and records new ones as written by [userName]. */
@Composable
fun StaffMeetingsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // Meetings appear in the order the DAO emits; this screen does not sort them.
    val meetings by app.staffCommsDao.observeMeetings().collectAsState(initial = emptyList())
    var adding by remember { mutableStateOf(false) }

    AppScaffold(navController, "Staff Meetings", "staff_meetings", userName, onLogout) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { OutlinedButton(onClick = { adding = true }) { Text("+ Add meeting") } }
            // The empty message shows until the first meeting arrives from the flow.
            if (meetings.isEmpty()) item { Text("No meetings recorded.") }
            // Rows are keyed by uid, so each card keeps its identity as meetings arrive through
            // the sync.
            items(meetings, key = { it.uid }) { m ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(m.title, fontWeight = FontWeight.SemiBold)
                        Text(FlexibleDate.toDisplay(m.date), style = MaterialTheme.typography.bodySmall)
                        // Blank notes add no line, so a meeting with only a title shows just the
                        // title and date.
                        if (m.notes.isNotBlank()) Text(m.notes)
                    }
                }
            }
        }
    }

    // The dialog's fields are created inside this branch and start fresh at each opening, with the
    // date set to today.
    if (adding) {
        var date by remember { mutableStateOf(todayIso()) }
        var title by remember { mutableStateOf("") }
        var notes by remember { mutableStateOf("") }
        // The same title on the same day is taken as the same meeting recorded twice.
        val duplicate = meetings.any { it.date == date && it.title.equals(title.trim(), true) }
        // For example, with "Staff Meeting" already stored for the chosen date, typing " staff
        // meeting " counts as a duplicate, because the typed title is trimmed and compared
        // ignoring case. Save needs a non-blank title and no duplicate. The row is stored with
        // trimmed text and the creator's name, the upsert runs in the screen's scope, and the
        // dialog closes at once.
        AlertDialog(onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(enabled = title.isNotBlank() && !duplicate, onClick = {
                    val row = StaffMeetingEntity(date = date, title = title.trim(), notes = notes.trim(), createdBy = userName)
                    scope.launch { app.staffCommsDao.upsertMeeting(row) }
                    adding = false
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
            title = { Text("Add meeting") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Changing the date here re-runs the duplicate check against that day.
                    DateButton("Date", date, { date = it }, Modifier.fillMaxWidth())
                    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                    // The notes field starts at three lines tall and is not limited to one line,
                    // so longer notes fit.
                    OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") }, minLines = 3)
                    // The warning explains why Save is disabled while the title and date match an
                    // existing meeting.
                    if (duplicate) Text("This meeting is already recorded for that day.",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            })
    }
}
