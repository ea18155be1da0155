/*
 * Messages to all staff: a short form to send one (title and text) and the messages sent so far,
 * newest first, to read. A staff message notification opens this screen. Messages are kept in the
 * staff messages table (app.staffCommsDao) and go out to other phones with the next sync.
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.sollelor.juniorcollege.ui.components.AppScaffold
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Sends and lists the messages to staff; [userName] is the sender. */
@Composable
fun StaffMessagesScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // Messages are read from the staff messages table, but sending goes through messageRepo below;
    // the list shows whatever order the DAO emits.
    val messages by app.staffCommsDao.observeMessages().collectAsState(initial = emptyList())
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // The formatter is created once per composition and uses the device locale, giving
    // day-month-year with a 24-hour time.
    val stamp = remember { SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()) }

    AppScaffold(navController, "Staff Messages", "staff_messages", userName, onLogout) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // The trimmed title and text are copied before the send is launched, and both
                // fields are cleared at once, without waiting for the send to finish. A
                // whitespace-only message keeps the button disabled.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("Message") }, minLines = 2)
                    // A message needs its text; the title may be left blank.
                    Button(enabled = body.isNotBlank(), onClick = {
                        val t = title.trim()
                        val b = body.trim()
                        scope.launch { app.messageRepo.send(t, b, userName) }
                        title = ""
                        body = ""
                    }) { Text("Send to all staff") }
                }
            }
            // The empty text shows until the flow emits at least one message.
            if (messages.isEmpty()) item { Text("No messages yet.") }
            // Rows are keyed by uid, so each card keeps its identity as synced messages arrive.
            items(messages, key = { it.uid }) { m ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // A blank title adds no heading line, so an untitled message shows only
                        // its text.
                        if (m.title.isNotBlank()) Text(m.title, fontWeight = FontWeight.SemiBold)
                        Text(m.body)
                        // A blank sender is shown as "Office". createdAt is read as milliseconds
                        // since the epoch and formatted in the device's time zone.
                        Text("${m.sentBy.ifBlank { "Office" }} • ${stamp.format(Date(m.createdAt))}",
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
