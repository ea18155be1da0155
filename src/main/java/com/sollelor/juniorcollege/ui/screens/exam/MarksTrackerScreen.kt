/*
 * Marks entry tracker: for a picked exam, every class + stream + subject that has students taking
 * it, with how many of them have a mark saved (or absent) and the teachers the time table gives
 * that subject in that class; the groups still to finish come first.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.theme.SuccessGreen
import com.sollelor.juniorcollege.util.SubjectStream
import kotlinx.coroutines.flow.first

/** One class + stream + subject of an exam and how far its marks are entered. */
data class MarksProgress(val group: String, val subject: String, val entered: Int, val takers: Int, val teachers: String)

/** The progress of every class + stream + subject of exam [examId], unfinished ones first. */
suspend fun marksProgress(app: SollelorApp, examId: Long): List<MarksProgress> {
    val exam = app.examModuleRepository.getExam(examId) ?: return emptyList()
    val classes = app.masterRepository.classes().first()
    val streams = app.masterRepository.allStreams().first()
    val staff = app.staffRepository.observeAll().first().associate { it.id to it.staffName }
    val entries = app.timetableRepository.observeEntries().first()
    val students = app.studentRepository.observeAllActive().first().filter {
        it.streamId != null && (exam.targetClassId == null || it.classId == exam.targetClassId) &&
            (exam.targetBatchId == null || it.batchId == exam.targetBatchId) &&
            (exam.targetStreamId == null || it.streamId == exam.targetStreamId)
    }
    val subjects = app.examModuleRepository.getSubjects().sortedBy { it.sortOrder }
    val out = mutableListOf<MarksProgress>()
    for ((key, group) in students.groupBy { it.classId to it.streamId!! }) {
        val className = classes.firstOrNull { it.id == key.first }?.name.orEmpty()
        val streamName = streams.firstOrNull { it.id == key.second }?.name.orEmpty()
        val streamKey = SubjectStream.keyFor(streamName)
        val ids = group.map { it.id }.toSet()
        for (sub in subjects.filter { SubjectStream.applies(it.stream, streamKey) }) {
            val takers = app.examModuleRepository.studentIdsForSubject(sub.id).filter { it in ids }.toSet()
            if (takers.isEmpty()) continue
            val entered = app.examModuleRepository.marksForExamSubject(examId, sub.id).count { it.studentId in takers && !it.isDeleted }
            val teachers = entries.filter { it.classId == key.first && it.streamId == key.second && it.subject.equals(sub.name, true) }
                .flatMap { e -> e.teacherIds.split(',').mapNotNull { it.trim().toLongOrNull() } }
                .distinct().mapNotNull { staff[it] }.joinToString(", ")
            out += MarksProgress("$className $streamName".trim(), sub.name, entered, takers.size, teachers)
        }
    }
    return out.sortedWith(compareBy({ it.entered >= it.takers }, { it.group }))
}

/** The marks entry tracker drawer screen. */
@Composable
fun MarksTrackerScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val exams by app.examModuleRepository.observeExams().collectAsState(initial = emptyList())
    var examId by remember { mutableStateOf<Long?>(null) }
    val rows by produceState<List<MarksProgress>?>(null, examId) { value = examId?.let { marksProgress(app, it) } }

    AppScaffold(navController, "Marks Entry Tracker", "marks_tracker", userName, onLogout) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item {
                ExposedDropdown("Exam", exams.map { it.id to it.name }, examId, { examId = it }, Modifier.fillMaxWidth())
                val list = rows
                Text(
                    when {
                        examId == null -> "Pick an exam."
                        list == null -> "Counting…"
                        list.isEmpty() -> "No students take a subject of this exam."
                        else -> "${list.count { it.entered < it.takers }} of ${list.size} still have marks to enter"
                    },
                    color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            items(rows.orEmpty()) { p ->
                val done = p.entered >= p.takers
                ListItem(
                    headlineContent = { Text("${p.subject} — ${p.group}") },
                    supportingContent = { Text(p.teachers.ifBlank { "No teacher in the time table" }) },
                    trailingContent = {
                        Text("${p.entered} / ${p.takers}", color = if (done) SuccessGreen else MaterialTheme.colorScheme.error)
                    },
                )
            }
        }
    }
}
