/*
 * Scholarship applications of the current students for one session: who has applied, who was
 * sanctioned, and a reminder to the parents of those who have not applied yet. Each student is
 * joined to their row of the scholarships table for the session (ScholarshipRow); setting a status
 * writes that row, and a reminder sent by WhatsApp or SMS is recorded on it.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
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
import com.sollelor.juniorcollege.data.local.entity.ScholarshipEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.AdmissionSettingsRepository
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.FlexibleDate
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The statuses an application goes through, with their labels. */
private val SCHOLARSHIP_STATUSES = listOf(
    "NOT_APPLIED" to "Not applied",
    "APPLIED" to "Applied",
    "SANCTIONED" to "Sanctioned",
    "REJECTED" to "Rejected",
)

/** A student joined to their scholarship row for [session]; [record] is null until one is saved. */
data class ScholarshipRow(val student: StudentEntity, val session: String, val record: ScholarshipEntity?) {
    /** Where the application stands; NOT_APPLIED while no row is kept. */
    val status: String get() = record?.status ?: "NOT_APPLIED"

    // Returns the saved row when there is one, else a fresh entity for this student and session
    // with every other field at its default, so the first status change or reminder creates the
    // row.
    private fun base() = record ?: ScholarshipEntity(studentId = student.id, session = session)

    /** The row to save with [status] set on [today]. */
    fun withStatus(status: String, today: String): ScholarshipEntity =
        base().copy(status = status, statusDate = today, updatedAt = System.currentTimeMillis())

    /** The row to save after [by] reminded the parent on [today]. */
    fun reminded(by: String, today: String): ScholarshipEntity = base().let {
        // The count builds on the stored one, so 2 reminders become 3; a new row starts from the
        // entity's default count.
        it.copy(lastReminded = today, remindedBy = by, reminders = it.reminders + 1, updatedAt = System.currentTimeMillis())
    }
}

/** Current students' scholarship applications for a session, with status chips and reminders. */
@Composable
fun ScholarshipsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // The DAO is fetched once and kept across recompositions.
    val dao = remember { app.database.scholarshipDao() }
    // A state holder (not a delegate), since the reminder reads the session when it is sent.
    val session = remember { mutableStateOf(AdmissionSettingsRepository.defaultSession()) }
    val students by app.studentRepository.observeAllActive().collectAsState(initial = emptyList())
    // Keyed on the session text, so each edit to the field swaps in a new query for the trimmed
    // session, and rows saved under another session drop out of view.
    val records by remember(session.value) { dao.observeForSession(session.value.trim()) }
        .collectAsState(initial = emptyList())
    // Status filter: blank shows everyone, otherwise it holds a status key from
    // SCHOLARSHIP_STATUSES.
    var show by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }

    // If two records share a student id, associateBy keeps the last one.
    val byStudent = records.associateBy { it.studentId }
    // Sorted by class, then roll no as a number, then name; non-numeric or blank roll nos go last
    // through Int.MAX_VALUE, so rolls "10", "2" and "A" sort as 2, 10, A. Each row carries the
    // trimmed session, so saves land in the session being viewed.
    val rows = students
        .sortedWith(compareBy({ it.className }, { it.rollNo.toIntOrNull() ?: Int.MAX_VALUE }, { it.studentName }))
        .map { ScholarshipRow(it, session.value.trim(), byStudent[it.id]) }
    // Both filters must pass. The search is trimmed, ignores case and matches part of the name,
    // roll no or admission no.
    val shown = rows.filter { r ->
        (show.isBlank() || r.status == show) &&
            (query.isBlank() || listOf(r.student.studentName, r.student.rollNo, r.student.admissionNo)
                .any { it.contains(query.trim(), ignoreCase = true) })
    }

    AppScaffold(navController, "Scholarships", "scholarships", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedTextField(session.value, { session.value = it }, label = { Text("Session (e.g. 2025-26)") },
                    singleLine = true, isError = session.value.isBlank(), modifier = Modifier.fillMaxWidth())
            }
            // With a blank session the list stops after the field and this message, so no counts,
            // chips or cards are built.
            if (session.value.isBlank()) {
                item { Text("Enter the session to see its applications.", color = MaterialTheme.colorScheme.error) }
                return@LazyColumn
            }
            // Every status but NOT_APPLIED counts as applied, rejected included. One applied, one
            // sanctioned and one rejected out of five reads "3 of 5 applied · 1 sanctioned". These
            // counts cover all rows, not only the filtered ones.
            item {
                Text("${rows.count { it.status != "NOT_APPLIED" }} of ${rows.size} applied · " +
                    "${rows.count { it.status == "SANCTIONED" }} sanctioned", style = MaterialTheme.typography.bodySmall)
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (listOf("" to "Everyone") + SCHOLARSHIP_STATUSES).forEach { (k, l) ->
                        FilterChip(selected = show == k, onClick = { show = k }, label = { Text("Show: $l") })
                    }
                }
            }
            item {
                OutlinedTextField(query, { query = it }, label = { Text("Search — name, roll no, admission no") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            // Shown when the filters and search leave no one, or when there are no active
            // students.
            if (shown.isEmpty()) item { Text("Nobody here.") }
            items(shown, key = { it.student.id }) { r ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(r.student.studentName, fontWeight = FontWeight.SemiBold)
                        // Only a record with a reminder date gets this text, with the date shown
                        // through FlexibleDate.
                        val reminded = r.record?.takeIf { it.lastReminded.isNotBlank() }
                            ?.let { "reminded ${FlexibleDate.toDisplay(it.lastReminded)} by ${it.remindedBy} (${it.reminders}×)" }
                        // Missing parts are left out: a blank roll no or class, or an absent
                        // reminder note, is null here and dropped by listOfNotNull.
                        Text(listOfNotNull(r.student.rollNo.takeIf { it.isNotBlank() }?.let { "Roll $it" },
                            r.student.className.takeIf { it.isNotBlank() }, reminded).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                        // Each chip saves the row with that status and today's date, and the
                        // selection moves once the records flow emits the saved row. Tapping the
                        // chip already selected saves again with a new status date.
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            SCHOLARSHIP_STATUSES.forEach { (k, l) ->
                                FilterChip(selected = r.status == k, label = { Text(l) }, onClick = {
                                    scope.launch { dao.upsert(r.withStatus(k, LocalDate.now().toString())) }
                                })
                            }
                        }
                        // NOT_APPLIED also covers students with no saved row yet, so they can be
                        // reminded too.
                        if (r.status == "NOT_APPLIED") {
                            TextButton(onClick = scholarshipReminder(r, context, scope, session, app, userName)) {
                                Text("Remind parent")
                            }
                        }
                    }
                }
            }
        }
    }
}
