/*
 * College events: the list (soonest first, past ones after), an event's page with Edit and
 * Delete, and the form that adds or edits one (a title and a date are needed). Holidays opens the
 * holiday calendar.
 */
package com.sollelor.juniorcollege.ui.screens.notices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EventEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.EmptyState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The events list (a drawer screen); an event opens its page, Add event the form. */
@Composable
fun EventsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The cast ties this screen to SollelorApp as the application class; any other application
    // class makes it throw ClassCastException.
    val app = LocalContext.current.applicationContext as SollelorApp
    // The state starts as an empty list, so the empty-state message shows until the repository's
    // flow first emits.
    val events by app.eventRepository.observeAll().collectAsState(initial = emptyList())
    // LocalDate.toString gives yyyy-MM-dd, so the plain string comparisons below follow date order
    // as long as eventDate is stored the same way: "2025-03-09" < "2025-10-01". An event dated
    // today counts as coming.
    val today = LocalDate.now().toString()
    // Coming events first, soonest first; then past ones, latest first.
    val (coming, past) = events.partition { it.eventDate >= today }
    // partition keeps the flow's order inside each half, and only the past half is reversed. With
    // dates delivered oldest first and today 2025-05-01, the dates 2025-04-01, 2025-04-20,
    // 2025-05-01 and 2025-06-10 show as 2025-05-01, 2025-06-10, 2025-04-20, 2025-04-01.
    val shown = coming + past.reversed()
    AppScaffold(
        navController = navController,
        title = "Events",
        currentRoute = "events",
        userName = userName,
        onLogout = onLogout,
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { navController.navigate("event_add") }, icon = { Icon(Icons.Filled.Add, null) }, text = { Text("Add event") })
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Holidays is the first item, above both the empty message and the events, so it can
            // be reached even when there are no events.
            item { OutlinedButton(onClick = { navController.navigate("holidays") }) { Text("Holidays") } }
            if (shown.isEmpty()) item { EmptyState("No events yet. Add one with Add event.") }
            // Keys are event ids. LazyColumn needs them unique within the list, and they keep each
            // card's state with its event when the order changes.
            items(shown, key = { it.id }) { e ->
                Card(Modifier.fillMaxWidth().clickable { navController.navigate("event_detail/${e.id}") }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(e.title, fontWeight = FontWeight.SemiBold)
                        // The date goes through pretty, so a yyyy-MM-dd date shows as, for
                        // example, Fri, 25 Dec 2026, and unparsable text shows as stored. The past
                        // tag uses the same strict comparison as the partition, so events dated
                        // today are not tagged.
                        Text(pretty(e.eventDate) + if (e.eventDate < today) " · past" else "", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
                        // Blank details add no line; longer details are cut to two lines here.
                        if (e.details.isNotBlank()) Text(e.details, maxLines = 2)
                    }
                }
            }
        }
    }
}

/** The form for a new event (a sub screen). */
@Composable
fun EventAddScreen(navController: NavController, userName: String = "User") {
    EventForm(navController, "Add event", null)
}

/** The form for editing event [eventId] (a sub screen). */
@Composable
fun EventEditScreen(navController: NavController, eventId: Long, userName: String = "User") {
    val app = LocalContext.current.applicationContext as SollelorApp
    var event by remember { mutableStateOf<EventEntity?>(null) }
    // Loads the event once for this eventId; a different id runs the load again.
    LaunchedEffect(eventId) { event = app.eventRepository.get(eventId) }
    val e = event
    // Until the event loads, the frame stays empty, and it stays empty if the lookup gives null.
    // The form is composed only once e exists, because EventForm copies start into its fields only
    // on its first composition.
    if (e == null) SubScreen(navController, "Edit event") { }
    else EventForm(navController, "Edit event", e)
}

/**
 * Title, date and details of [start] (null for a new event). Save checks that a title and a date
 * are given, saves and goes back.
 */
@Composable
private fun EventForm(navController: NavController, heading: String, start: EventEntity?) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // remember has no key, so title, date and details take start's values once, and later changes
    // to start do not reach the fields.
    var title by remember { mutableStateOf(start?.title.orEmpty()) }
    var date by remember { mutableStateOf(start?.eventDate.orEmpty()) }
    var details by remember { mutableStateOf(start?.details.orEmpty()) }
    // Holds the validation message. Editing the title or date clears it; editing the details does
    // not, because details are never checked.
    var error by remember { mutableStateOf<String?>(null) }
    SubScreen(navController, heading) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(title, { title = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
            DateField("Event date", date, { date = it; error = null }, Modifier.fillMaxWidth())
            OutlinedTextField(details, { details = it }, Modifier.fillMaxWidth(), label = { Text("Details") }, minLines = 4)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = {
                error = when {
                    // The title is checked first, so when both title and date are blank only Enter
                    // a title shows.
                    title.isBlank() -> "Enter a title"
                    date.isBlank() -> "Pick the event date"
                    else -> null
                }
                if (error == null) scope.launch {
                    // copy keeps every field of start that the form does not edit, such as its id,
                    // and replaces title, date and details with the typed values. The pop back
                    // waits until save returns.
                    app.eventRepository.save((start ?: EventEntity()).copy(title = title, eventDate = date, details = details))
                    // The database may resume this coroutine on its own thread; navigation belongs on the main one.
                    withContext(Dispatchers.Main.immediate) { navController.popBackStack() }
                }
            }, Modifier.fillMaxWidth()) { Text("Save event") }
        }
    }
}

/** The page of event [eventId] (a sub screen): its title, date and details, Edit and Delete. */
@Composable
fun EventDetailScreen(navController: NavController, eventId: Long, userName: String = "User") {
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // The state starts as null, so the page shows the missing-event text until the flow first
    // emits.
    val event by app.eventRepository.observe(eventId).collectAsState(initial = null)
    var asking by remember { mutableStateOf(false) }
    SubScreen(navController, "Event", actions = {
        IconButton(onClick = { navController.navigate("event_edit/$eventId") }) { Icon(Icons.Filled.Edit, "Edit event") }
        IconButton(onClick = { asking = true }) { Icon(Icons.Filled.Delete, "Delete event") }
    }) { padding ->
        val e = event
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A row still emitted with isDeleted set is treated like a missing one, so its content
            // is never shown.
            if (e == null || e.isDeleted) {
                Text("This event is not there any more.")
            } else {
                Text(e.title, style = MaterialTheme.typography.headlineSmall)
                Text(pretty(e.eventDate), color = MaterialTheme.colorScheme.primary)
                Text(e.details.ifBlank { "No details." })
            }
        }
    }
    // The dialog sits outside SubScreen and draws over it. Its text is the event's title, or empty
    // if the event has not loaded.
    if (asking) AlertDialog(
        onDismissRequest = { asking = false },
        title = { Text("Delete this event?") },
        text = { Text(event?.title.orEmpty()) },
        confirmButton = {
            TextButton(onClick = {
                asking = false
                scope.launch {
                    // asking is cleared before this runs, so the dialog closes at once. After the
                    // delete, the page pops back on the main thread, as the form does after
                    // saving.
                    app.eventRepository.delete(eventId)
                    withContext(Dispatchers.Main.immediate) { navController.popBackStack() }
                }
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { asking = false }) { Text("Cancel") } },
    )
}
