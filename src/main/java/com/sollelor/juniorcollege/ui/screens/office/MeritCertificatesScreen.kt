/*
 * Merit certificates for a whole event at once: the office names the event, its date and the
 * award, ticks the students, and gets one certificate per student as a PDF to share or print. Each
 * certificate made is also added to the student's achievements.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.PdfExporter
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What is wrong with the form, or null when the certificates can be made. */
internal fun meritFormProblem(event: String, date: String, chosen: Int): String? = when {
    // The checks run in order and the first problem wins: a blank event with no students ticked
    // reports only "Enter the event."
    event.isBlank() -> "Enter the event."
    date.isBlank() -> "Enter the date."
    chosen == 0 -> "Tick at least one student."
    else -> null
}

/** One event's merit certificates for the ticked students, also saved as their achievements. */
@Composable
fun MeritCertificatesScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The composition context is kept because the PDF is built and shared with it later.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // Only active students are listed or can be chosen.
    val students by app.studentRepository.observeAllActive().collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    var event by remember { mutableStateOf("") }
    // The date starts as today in ISO form (year-month-day), the form later passed to
    // FlexibleDate.toDisplay and stored in the achievement.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var position by remember { mutableStateOf("Participation") }
    var classId by remember { mutableStateOf<Long?>(null) }
    var query by remember { mutableStateOf("") }
    // The ticked ids outlive filter changes, so a student ticked and then filtered out of view is
    // still included.
    val ticked = remember { mutableStateListOf<Long>() }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // The search matches the trimmed query against name or roll number, ignoring case. Sorting is
    // by class name, then roll number as an integer with non-numeric rolls last, then name. For
    // example, rolls "10", "2" and "A" come out as 2, 10, A.
    val listed = students
        .filter { s -> (classId == null || s.classId == classId) &&
            (query.isBlank() || listOf(s.studentName, s.rollNo).any { it.contains(query.trim(), ignoreCase = true) }) }
        .sortedWith(compareBy<StudentEntity>({ it.className }, { it.rollNo.toIntOrNull() ?: Int.MAX_VALUE }, { it.studentName }))
    // chosen is taken from all active students, not from listed, so hidden ticks still count; an
    // id whose student leaves the active list drops out.
    val chosen = students.filter { it.id in ticked }
    val classNames = classes.associate { it.id to it.name }
    // The student's stored class name is preferred; otherwise the name is looked up by classId,
    // and an empty string is used when neither is available.
    val classOf = { s: StudentEntity -> s.className.ifBlank { s.classId?.let { classNames[it] }.orEmpty() } }

    AppScaffold(navController, "Merit certificates", "merit_certificates", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                OutlinedTextField(event, { event = it }, label = { Text("Event (e.g. Annual Sports Meet)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            item { DateField("Date", date, { date = it }, Modifier.fillMaxWidth(), false) }
            item {
                OutlinedTextField(position, { position = it }, label = { Text("Award (e.g. First, Participation)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            item {
                ExposedDropdown("Class", classes.map { it.id to it.name }, classId, { classId = it },
                    Modifier.fillMaxWidth(), nullLabel = "All classes", nullItem = -1L)
            }
            item {
                OutlinedTextField(query, { query = it }, label = { Text("Find a student") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            item {
                // The message is set to the form problem or cleared, and busy disables the button
                // until the work finishes.
                Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
                    message = meritFormProblem(event, date, chosen.size) ?: ""
                    if (message.isNotEmpty()) return@Button
                    busy = true
                    scope.launch {
                        // Achievements are saved one by one before the PDF is built, so they stay
                        // saved even when the PDF step returns null.
                        chosen.forEach {
                            app.officeRepository.saveAchievement(AchievementEntity(studentId = it.id, date = date,
                                title = event.trim(), category = "Merit", position = position.trim()), userName)
                        }
                        // Each certificate uses the same trimmed event and award that were saved,
                        // with the date in display form.
                        val certs = chosen.map {
                            DocPdf.MeritCert(it.studentName, classOf(it),
                                event.trim(), position.trim(), FlexibleDate.toDisplay(date))
                        }
                        // first() waits for the first emission of the college details before the
                        // PDF is built.
                        val college = app.masterRepository.collegeDetails().first()
                        // Writing the PDF runs on the IO dispatcher, off the main thread.
                        val uri = withContext(Dispatchers.IO) { meritCertificatesUri(context, college, certs) }
                        busy = false
                        if (uri == null) message = "Could not build the PDF"
                        else {
                            message = "${certs.size} certificate(s) made and added to achievements"
                            // Ticks are cleared only when a PDF was made, so after a failure the
                            // same selection can be tried again.
                            ticked.clear()
                            PdfExporter.sharePdf(context, uri)
                        }
                    }
                }) { Text("Make ${chosen.size} certificate(s)") }
            }
            // Both the error and the success text use the primary colour.
            if (message.isNotBlank()) item { Text(message, color = MaterialTheme.colorScheme.primary) }
            items(listed, key = { it.id }) { s ->
                Row(Modifier.fillMaxWidth().clickable { if (s.id in ticked) ticked.remove(s.id) else ticked.add(s.id) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(s.id in ticked, { if (it) ticked.add(s.id) else ticked.remove(s.id) })
                    Text(listOf(s.rollNo, s.studentName, classOf(s)).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }
        }
    }
}
