/*
 * The holiday calendar: every live holiday by date with what it is for, a form to add one (a date
 * is needed, and a date already a holiday is refused), and a delete button per holiday.
 */
package com.sollelor.juniorcollege.ui.screens.notices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.DateField
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** Holidays: list, add, delete (a sub screen, opened from Events). */
@Composable
fun HolidaysScreen(navController: NavController) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // Only what observeLive yields is listed, in the order the flow gives.
    val holidays by app.holidayRepository.observeLive().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // date and note hold the form and are cleared only after add succeeds, so a refused date stays
    // in place for correcting.
    var date by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // The form's error text; picking a new date clears it, but editing the occasion does not.
    var message by remember { mutableStateOf<String?>(null) }
    SubScreen(navController, "Holidays") { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Add a holiday", fontWeight = FontWeight.SemiBold)
                        DateField("Holiday date", date, { date = it; message = null }, Modifier.fillMaxWidth())
                        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Occasion") }, singleLine = true)
                        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // A blank date is refused here, before any coroutine starts; return@Button
                        // leaves only this click lambda.
                        Button(onClick = {
                            if (date.isBlank()) { message = "Pick a date"; return@Button }
                            scope.launch {
                                // add reports whether the holiday was stored. False means the date
                                // is already taken, and the message shows that date through
                                // pretty, so 2026-12-25 reads as Fri, 25 Dec 2026.
                                if (app.holidayRepository.add(date, note)) { date = ""; note = "" }
                                else message = "${pretty(date)} is already a holiday"
                            }
                        }) { Text("Add holiday") }
                    }
                }
            }
            // The empty text sits below the form, which is always the first item.
            if (holidays.isEmpty()) item { Text("No holidays yet.") }
            // Keyed by holiday id, which must be unique within the list.
            items(holidays, key = { it.id }) { h ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A date that pretty cannot parse shows as stored.
                            Text(pretty(h.date), fontWeight = FontWeight.SemiBold)
                            // A blank occasion shows as Holiday.
                            Text(h.note.ifBlank { "Holiday" })
                        }
                        // Deletes at once, with no confirmation; the row leaves the list when the
                        // observed flow emits again.
                        IconButton(onClick = { scope.launch { app.holidayRepository.delete(h.id) } }) {
                            // The description uses the stored date string, not the pretty form.
                            Icon(Icons.Filled.Delete, contentDescription = "Delete ${h.date}")
                        }
                    }
                }
            }
        }
    }
}

/** "2026-12-25" as "Fri, 25 Dec 2026"; other text as it is. */
internal fun pretty(iso: String): String =
    runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)) }.getOrDefault(iso)
