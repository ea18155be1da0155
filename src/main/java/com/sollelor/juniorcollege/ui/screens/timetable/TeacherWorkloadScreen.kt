/*
 * Teacher workload: how many periods a week each active teacher takes in the timetable, with the
 * count for each working day, busiest first; teachers with no period are listed at the end.
 */
package com.sollelor.juniorcollege.ui.screens.timetable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.util.TimetableLogic

/** Periods a week per teacher, from the saved timetable (a drawer screen). */
@Composable
fun TeacherWorkloadScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val entries by app.timetableRepository.observeEntries().collectAsState(initial = emptyList())
    val staff by app.staffRepository.observeAll().collectAsState(initial = emptyList())
    val load = TimetableLogic.workload(entries)
    val rows = staff.filter { it.isActive && !it.isDeleted }
        .map { it to (load[it.id] ?: emptyMap()) }
        .sortedWith(compareBy({ -it.second.values.sum() }, { it.first.staffName.lowercase() }))
    AppScaffold(
        navController = navController,
        title = "Teacher workload",
        currentRoute = "teacher_workload",
        userName = userName,
        onLogout = onLogout,
    ) { padding ->
        if (rows.isEmpty()) {
            Column(Modifier.padding(padding).padding(16.dp)) { EmptyState("No staff yet. Add them in the Staff directory.") }
            return@AppScaffold
        }
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(rows, key = { it.first.id }) { (s, days) ->
                val total = days.values.sum()
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Row {
                            Text(s.staffName, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Text("$total period(s) a week", color = MaterialTheme.colorScheme.primary)
                        }
                        Text(
                            if (days.isEmpty()) "No periods in the timetable"
                            else days.entries.joinToString("  ·  ") { (d, n) -> "${dayName(d)} $n" },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
