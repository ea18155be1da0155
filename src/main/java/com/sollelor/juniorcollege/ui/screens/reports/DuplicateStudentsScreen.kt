/*
 * Students who look like they were entered twice (DuplicateFinder over the active students, through
 * DuplicateStudentsCollector): one card per shared value, naming each student with a link to the
 * profile.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import kotlinx.coroutines.flow.flow

/** Students sharing [value] of the kind [reason] names. */
data class DuplicateGroup(val reason: String, val value: String, val students: List<StudentEntity>)

/** The duplicate finder screen. */
@Composable
fun DuplicateStudentsScreen(navController: NavController, userName: String) {
    /**
     * The cast throws ClassCastException if the application is not a SollelorApp.
     */
    val app = LocalContext.current.applicationContext as SollelorApp
    /**
     * Remembered so the flow, and its subscription to the active students, is built once rather
     * than on each recomposition.
     */
    val groups by remember {
        // DuplicateStudentsCollector receives this flow's own collector, so whatever it emits as
        // the student list changes becomes groups; collection starts from an empty list.
        flow { app.studentRepository.observeAllActive().collect(DuplicateStudentsCollector(this)) }
    }.collectAsState(emptyList())
    ReportScaffold(navController, "Duplicate Finder") { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            // Counts groups, not students, so a group of three students adds one.
            Text("${groups.size} possible duplicate(s)", fontWeight = FontWeight.Bold)
            // Shown while no group has been emitted yet, as well as when none exists.
            if (groups.isEmpty()) EmptyState("No student looks entered twice")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Without a key, items are tracked by position, so a group that moves in the list
                // is treated as a different item.
                items(groups) { g ->
                    SectionCard("${g.reason}: ${g.value}") {
                        // Each name line opens that student's profile; a blank admission or roll
                        // number is shown as a dash.
                        g.students.forEach { s ->
                            Text(
                                "${s.studentName} · Adm ${s.admissionNo.ifBlank { "—" }} · Roll ${s.rollNo.ifBlank { "—" }} · ${s.className}",
                                Modifier.fillMaxWidth().clickable { navController.navigate("student_profile/${s.id}") }.padding(vertical = 4.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}
