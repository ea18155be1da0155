/*
 * One student's contact log, a sub screen (route student_contact_log/{studentId}): a form to log a
 * call, message, visit or meeting with the family (channel, day, reason, note and an optional
 * follow-up day), then the logged entries as cards that can be ticked off or deleted.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ContactChannel
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.ContactActions

/** The channels the form offers, in menu order. */
private val CHANNELS = listOf(
    ContactChannel.CALL, ContactChannel.WHATSAPP, ContactChannel.SMS,
    ContactChannel.VISIT, ContactChannel.MEETING, ContactChannel.OTHER,
)

/** The contact log of [studentId]; entries are signed by [userName]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentContactLogScreen(navController: NavController, studentId: Long, userName: String) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val vm: ContactLogViewModel = viewModel(factory = viewModelFactory {
        // userName is captured at creation. Because viewModel() keeps the instance for this back
        // stack entry, later changes to it are not seen.
        initializer { ContactLogViewModel(app.contactLogRepository, app.studentRepository, studentId, userName) }
    })
    val student by vm.student.collectAsState()
    val entries by vm.entries.collectAsState()
    // This is worked out again on each recomposition. It seeds the date field and is handed to
    // every entry card.
    val today = ContactActions.todayIso()
    // The form fields use plain remember, so they last while the screen is composed but are not
    // restored after activity recreation.
    var channel by remember { mutableStateOf(ContactChannel.CALL) }
    var date by remember { mutableStateOf(today) }
    var reason by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var followUp by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Contact log · ${student?.studentName.orEmpty()}") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        LazyColumn(Modifier.padding(p).fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                SectionCard("Log a contact") {
                    // Each channel is paired with its label for the menu. A null pick is ignored,
                    // so channel always holds one of CHANNELS.
                    ExposedDropdown("Channel", CHANNELS.map { it to ContactChannel.label(it) }, channel,
                        { c -> c?.let { channel = it } }, Modifier.fillMaxWidth())
                    // clearable = false keeps a contact day set. The follow-up field below can be
                    // cleared, and a blank string means no follow-up.
                    DateField("Date", date, { date = it }, Modifier.fillMaxWidth(), clearable = false)
                    OutlinedTextField(reason, { reason = it }, label = { Text("Reason") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(note, { note = it }, label = { Text("Note") }, modifier = Modifier.fillMaxWidth())
                    DateField("Follow up on (optional)", followUp, { followUp = it }, Modifier.fillMaxWidth())
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // vm.add returns an error message, or null when the entry was accepted. Only
                    // then are reason, note and follow-up cleared, while channel and date stay for
                    // the next log. On an error every field keeps its text.
                    Button(onClick = {
                        error = vm.add(channel, date, reason, note, followUp)
                        if (error == null) { reason = ""; note = ""; followUp = "" }
                    }) { Text("Save contact") }
                }
            }
            // The empty message sits below the form, which is always the first item.
            if (entries.isEmpty()) item { EmptyState("No contacts logged yet") }
            // Entries are keyed by uid, which must be unique. Each card gets the view model for
            // its tick and delete actions, plus today's date.
            items(entries, key = { it.uid }) { e ->
                Card(Modifier.fillMaxWidth()) { ContactLogCardContent(e, vm, today) }
            }
        }
    }
}
