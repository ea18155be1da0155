/*
 * The college notice board: every live notice, newest first, with its date, text and who posted
 * it, and Add notice, which posts a new one (a title is needed) dated the chosen day and signed
 * with the signed-in user's name.
 */
package com.sollelor.juniorcollege.ui.screens.notices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.EmptyState
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The notice board (a drawer screen). */
@Composable
fun NoticesScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // The state starts empty, so the empty-state message shows until the repository's flow first
    // emits. Notices appear in the order the flow gives.
    val notices by app.noticeRepository.observeAll().collectAsState(initial = emptyList())
    // True while the Add notice dialog is open; the floating button sets it and the dialog's
    // dismiss clears it.
    var adding by remember { mutableStateOf(false) }
    AppScaffold(
        navController = navController,
        title = "Notices",
        currentRoute = "notices",
        userName = userName,
        onLogout = onLogout,
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { adding = true }, icon = { Icon(Icons.Filled.Add, null) }, text = { Text("Add notice") })
        },
    ) { padding ->
        if (notices.isEmpty()) {
            // With no notices, only the empty-state message is composed.
            Column(Modifier.padding(padding).padding(16.dp)) { EmptyState("No notices yet. Add one with Add notice.") }
            // Returns only from the content lambda, so the LazyColumn below is skipped; the dialog
            // after AppScaffold can still show.
            return@AppScaffold
        }
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by notice id, which must be unique within the list.
            items(notices, key = { it.id }) { n ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(n.title, fontWeight = FontWeight.SemiBold)
                        // Date and poster are joined with a dot and blanks are dropped. For
                        // example, 2025-06-02 and admin give "2025-06-02 · admin", and a blank
                        // poster leaves just the date. The date shows as stored, not through
                        // pretty.
                        Text(listOf(n.noticeDate, n.postedBy).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
                        // A blank body adds no line.
                        if (n.body.isNotBlank()) Text(n.body)
                    }
                }
            }
        }
    }
    // The dialog is outside AppScaffold. Its post callback signs the notice with the userName
    // passed to this screen.
    if (adding) AddNoticeDialog(onDismiss = { adding = false }) { title, body, date ->
        app.noticeRepository.add(title, body, date, userName)
    }
}

/** The new notice's title, text and date; Post saves it through [onPost] unless the title is blank. */
@Composable
private fun AddNoticeDialog(onDismiss: () -> Unit, onPost: suspend (String, String, String) -> Unit) {
    // The dialog leaves composition when adding turns false, so these fields start fresh each time
    // it opens.
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // The date defaults to today in yyyy-MM-dd form.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves composition, so onDismiss is called inside
    // the coroutine and only after onPost has returned.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New notice") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing in the title clears the blank-title error.
                OutlinedTextField(title, { title = it; error = null }, label = { Text("Title") }, singleLine = true)
                OutlinedTextField(body, { body = it }, label = { Text("Notice") }, minLines = 3)
                // The date cannot be cleared, and a blank value from the field becomes today, so a
                // posted notice always has a date.
                DateField("Date", date, { date = it.ifBlank { LocalDate.now().toString() } }, clearable = false)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (title.isBlank()) error = "Enter a title"
                else scope.launch { onPost(title, body, date); onDismiss() }
            }) { Text("Post") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
