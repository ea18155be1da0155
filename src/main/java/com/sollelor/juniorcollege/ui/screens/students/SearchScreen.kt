/*
 * Search, a sub screen (route search): type part of a student's name, father's name, roll or
 * admission number or phone, and the matching students (the recycle bin left out) are listed with
 * their class; tapping one opens the profile.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.displayName
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import kotlinx.coroutines.flow.flowOf

/** Finds students by name, roll or admission number. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(navController: NavController) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // rememberSaveable keeps the typed query through activity recreation, not just recomposition,
    // so a rotated screen searches the same text again.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on query, so each edit builds a new flow and collectAsState switches to it. A blank or
    // whitespace-only query uses a fixed empty list, so the repository is never asked to search
    // for nothing.
    val found by remember(query) {
        if (query.isBlank()) flowOf(emptyList()) else app.studentRepository.search(query)
    }.collectAsState(initial = emptyList<StudentEntity>())
    // The master class list is read once for the screen. It turns each student's classId into the
    // current class name.
    val classes by remember { app.masterRepository.classes() }.collectAsState(initial = emptyList())
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Search") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        Column(Modifier.padding(p).fillMaxSize().padding(12.dp)) {
            OutlinedTextField(
                query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                label = { Text("Name, roll or admission no") },
            )
            // This has no else branch. When the query has text and matches exist, no message shows
            // and only the list below draws.
            when {
                query.isBlank() -> EmptyState("Type a name, roll or admission number")
                // The quoted query is trimmed only for display. The search itself gets the text
                // exactly as typed.
                found.isEmpty() -> EmptyState("No student matches \"${query.trim()}\"")
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                // Rows are keyed by student id, which keeps each card's identity stable as results
                // change. A LazyColumn rejects duplicate keys, so ids in a result must be unique.
                items(found, key = { it.id }) { s ->
                    Card(Modifier.fillMaxWidth().clickable { navController.navigate("student_profile/${s.id}") }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(s.studentName, fontWeight = FontWeight.SemiBold)
                            // The class comes from the master list when classId matches a row, and
                            // falls back to the stored className otherwise. A blank roll shows as
                            // "-". For example, roll "" in class "XI Arts" reads "Roll -  •  XI
                            // Arts".
                            Text(
                                "Adm ${s.admissionNo}  •  Roll ${s.rollNo.ifBlank { "-" }}  •  " +
                                    (classes.find { it.id == s.classId }?.name ?: s.className) + "  •  ${s.status.displayName()}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
