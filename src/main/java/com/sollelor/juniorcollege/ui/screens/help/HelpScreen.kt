/*
 * Help & About: the college and the app version, the ways into the guide (the user guide to each
 * area, the manual for setting up and the day's work) and the important contacts, and a few
 * answers to common questions.
 */
package com.sollelor.juniorcollege.ui.screens.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AppScaffold

/** Questions staff often ask, with their answers. */
private val FAQ = listOf(
    "I forgot my password." to "Ask the administrator to reset it (Users), then choose your own under Change password.",
    "My day says my login isn't linked." to "The administrator types your login username in your record in the Staff directory.",
    "A teacher is absent today." to "Mark them absent in Staff attendance, then give their periods to free teachers in Timetable → Cover.",
    "The data on two phones differs." to "Open Backup & sync and sync both; every change is sent to the college's cloud copy.",
)

/** Help & About (a drawer screen). */
@Composable
fun HelpScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // The cast assumes the Application is a SollelorApp; any other Application class makes it
    // throw ClassCastException. All repositories on this screen are reached through it.
    val app = context.applicationContext as SollelorApp
    // The details arrive as a Flow, so college is null until the first value comes. Until then the
    // card shows the fallback name and no address, and it recomposes when the row arrives or
    // changes.
    val college by app.masterRepository.collegeDetails().collectAsState(initial = null)
    val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    AppScaffold(navController = navController, title = "Help & About", currentRoute = "help", userName = userName, onLogout = onLogout) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // A missing or blank stored name falls back to the fixed college name, so the
                    // title is never empty.
                    Text(college?.name?.takeIf { it.isNotBlank() } ?: "Sollelor International Junior College", style = MaterialTheme.typography.titleMedium)
                    // The address line is shown only when a non-blank address is stored; there is
                    // no placeholder for it.
                    college?.address?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    // With versionName "1.4" this reads "Junior college office app · version 1.4".
                    // With no version it is just "Junior college office app".
                    Text("Junior college office app" + (version?.let { " · version $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
                }
            }
            // Each route here must be a destination in the nav graph, because
            // NavController.navigate throws IllegalArgumentException for an unknown route.
            // "manual" is the route ManualScreen reports as its own.
            Button(onClick = { navController.navigate("user_guide") }, Modifier.fillMaxWidth()) { Text("User guide") }
            Button(onClick = { navController.navigate("manual") }, Modifier.fillMaxWidth()) { Text("Manual") }
            OutlinedButton(onClick = { navController.navigate("important_contacts") }, Modifier.fillMaxWidth()) { Text("Important contacts") }
            Text("Questions", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            // Each pair splits into question and answer and is shown in list order. Adding a
            // question to FAQ is enough to show it here.
            FAQ.forEach { (q, a) ->
                Text(q, fontWeight = FontWeight.SemiBold)
                // The answer is plain body text under its semibold question, with no numbering or
                // separator.
                Text(a)
            }
        }
    }
}
