/*
 * The student list, a drawer screen: a search box, the route's scope (all, active, boys, girls,
 * alumni, ex-regular, discontinued, inactive) picked from a row of chips, class/stream/batch
 * filters, and one card per student with class, roll number, status and session attendance.
 * Tapping a card opens the student's profile; the button adds a student.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.displayName
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.nav.Routes

/** The list scopes a user can pick, as route filter value to chip label. */
private val SCOPES = listOf(
    "all" to "All", "active" to "Active", "boys" to "Boys", "girls" to "Girls",
    "alumni" to "Alumni", "ex_regular" to "Ex-Regular", "discontinued" to "Discontinued",
    "inactive" to "Inactive / Other",
)

/**
 * The students in the scope [filter] (a route filter value; unknown values list everyone), with
 * search and class/stream/batch filters. Drawer screen of route `student_list?filter={filter}`.
 */
@Composable
fun StudentListScreen(navController: NavController, userName: String, filter: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val vm: StudentListViewModel = viewModel(factory = viewModelFactory {
        initializer { StudentListViewModel(app.studentRepository, app.attendanceRepository, app.masterRepository, filter) }
    })
    val students by vm.students.collectAsState()
    val query by vm.queryState.collectAsState()
    val filters by vm.filters.collectAsState()
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val batches by vm.batches.collectAsState()
    val percents by vm.attendancePercents.collectAsState()
    val classNames = classes.associate { it.id to it.name }

    AppScaffold(
        navController, "Students", "student_list?filter={filter}", userName, onLogout,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { navController.navigate("student_add") },
                icon = { Icon(Icons.Filled.PersonAdd, null) },
                text = { Text("Add student") },
            )
        },
    ) { p ->
        Column(Modifier.padding(p).fillMaxSize().padding(horizontal = 12.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = vm::onQueryChange,
                label = { Text("Search name, roll, admission no, phone") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            // Another scope is another list: it opens in place of this one.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SCOPES.forEach { (key, label) ->
                    FilterChip(
                        selected = key == filter || (key == "all" && SCOPES.none { it.first == filter }),
                        onClick = {
                            if (key != filter) navController.navigate(Routes.studentList(key)) {
                                popUpTo("student_list?filter={filter}") { inclusive = true }
                            }
                        },
                        label = { Text(label) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ExposedDropdown("Class", classes.map { it.id to it.name }, filters.classId, vm::setClassFilter,
                    Modifier.weight(1f), nullLabel = "All classes", nullItem = -1L)
                ExposedDropdown("Stream", streams.map { it.id to it.name }, filters.streamId, vm::setStreamFilter,
                    Modifier.weight(1f), nullLabel = "All streams", nullItem = -1L)
                ExposedDropdown("Batch", batches.map { it.id to it.name }, filters.batchId, vm::setBatchFilter,
                    Modifier.weight(1f), nullLabel = "All batches", nullItem = -1L)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${vm.filterLabel}: ${students.size}", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                if (filters != StudentListFilters()) TextButton(onClick = vm::clearFilters) { Text("Clear filters") }
            }
            if (students.isEmpty()) {
                EmptyState(if (query.isBlank()) "No students here yet" else "No student matches \"$query\"")
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxSize()) {
                items(students, key = { it.id }) { s ->
                    Card(Modifier.fillMaxWidth().clickable { navController.navigate("student_profile/${s.id}") }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(s.studentName.ifBlank { "(no name)" }, fontWeight = FontWeight.SemiBold)
                            val cls = s.classId?.let { classNames[it] } ?: s.className
                            Text(
                                listOf(
                                    "Adm ${s.admissionNo}",
                                    s.rollNo.takeIf { it.isNotBlank() }?.let { "Roll $it" },
                                    cls.takeIf { it.isNotBlank() },
                                    s.status.displayName(),
                                ).filterNotNull().joinToString("  •  "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            percents[s.id]?.let {
                                Text("Attendance $it%", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                            }
                        }
                    }
                }
            }
        }
    }
}
