/*
 * Shows one student's exam list and lets editors add or delete exams. The view model is built from
 * the application's student and exam repositories and exposes three state flows: student, subjects
 * and exams. The screen collects all three and shows a loading line until every one is non-null.
 * Tapping a card navigates by student and exam id. Adding goes through AddExamDialog into
 * vm.addExam. Deleting depends on the admin flag: admins confirm in an AlertDialog that calls
 * vm.deleteExam, and everyone else gets AskDeleteDialog.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.ui.canUse
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AskDeleteDialog
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

/**
 * Lists a student's exams. An exam is shared by all students.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentExamsScreen(navController: NavController, studentId: Long) {
    val context = LocalContext.current
    // This cast throws ClassCastException unless the app's Application class is SollelorApp, which
    // supplies both repositories.
    val app = context.applicationContext as SollelorApp
    // The factory runs only when the owner has no StudentExamsViewModel yet. After that,
    // recompositions get the same instance, with the studentId it was first created with.
    val vm: StudentExamsViewModel = viewModel(
        factory = viewModelFactory { initializer { StudentExamsViewModel(app.studentRepository, app.examModuleRepository, studentId) } }
    )
    val student by vm.student.collectAsState()
    val subjects by vm.subjects.collectAsState()
    val exams by vm.exams.collectAsState()

    // canEdit gates both the add button and the delete callback passed to each card, so without
    // the "exams" permission a card gets onDelete = null.
    val canEdit = canUse("exams")
    val isAdmin = LocalIsAdmin.current

    var showAddExam by remember { mutableStateOf(false) }
    // A non-null value here is the only trigger for the delete dialog below, and every way out of
    // that dialog sets it back to null.
    var deleteExamTarget by remember { mutableStateOf<ExamEntity?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Exams", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = { vm.shareStudentData(context) }) { Icon(Icons.Default.Share, "Share student data") }
                },
                colors = sollelorTopBarColors()
            )
        },
        floatingActionButton = {
            if (canEdit) {
                ExtendedFloatingActionButton(
                    onClick = { showAddExam = true },
                    icon = { Icon(Icons.Default.Add, null) },
                    text = { Text("Add exam") }
                )
            }
        }
    ) { padding ->
        val examList = exams
        val subjectList = subjects
        val studentObj = student
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when {
                // The flows are copied to local vals first because Kotlin cannot smart-cast
                // delegated properties; with the copies, later branches can treat all three as
                // non-null. All three must have loaded, so exams arriving while the student is
                // still null keeps the loading text.
                examList == null || subjectList == null || studentObj == null -> item {
                    Text("Loading exams…", color = MaterialTheme.colorScheme.outline)
                }
                // This branch is reached only after loading finishes, so an empty list means there
                // are no exams, not that they are still pending. Cards are keyed by exam id, which
                // lets the list keep each item's identity when exams are added or removed.
                examList.isEmpty() -> item {
                    Text("No exams yet. Tap + to add an exam — its marks are then entered for each subject.",
                        color = MaterialTheme.colorScheme.outline)
                }
                else -> items(examList, key = { it.id }) { exam ->
                    ExamCard(exam, styleFor(exam.id.toInt()), subjectList, onOpen = {
                        navController.navigate("student_exam_marks/$studentId/${exam.id}")
                    }, onDelete = if (canEdit) ({ deleteExamTarget = exam }) else null)
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold. onAdd calls addExam before hiding the dialog, and
    // cancelling hides it without saving anything.
    if (showAddExam) {
        AddExamDialog(
            onDismiss = { showAddExam = false },
            onAdd = { name, date -> vm.addExam(name, date); showAddExam = false }
        )
    }

    deleteExamTarget?.let { exam ->
        if (!isAdmin) {
            // For non-admins the request goes to AskDeleteDialog, which receives the exam's
            // remoteId. Its callback only clears the target; this branch never calls
            // vm.deleteExam.
            AskDeleteDialog("Exam: ${exam.name}", "exams", exam.remoteId, "exams") { deleteExamTarget = null }
        } else AlertDialog(
            onDismissRequest = { deleteExamTarget = null },
            title = { Text("Delete this exam?") },
            text = { Text("Delete \"${exam.name}\" and all its marks for every student?") },
            confirmButton = {
                TextButton(onClick = { vm.deleteExam(exam); deleteExamTarget = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteExamTarget = null }) { Text("Cancel") } }
        )
    }
}

@Composable
fun AddExamDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    // These fields live only while the dialog is in composition. Hiding the dialog removes them,
    // so reopening it always starts with an empty name and date.
    var name by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    // The Add button is enabled only for a non-blank name. The name is passed to onAdd untrimmed,
    // and the date may be an empty string because the field is optional.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New exam") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Exam name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                // DateField writes its value back through this lambda, so the date is kept as a
                // plain string in the dialog's own state.
                DateField("Date (optional)", date, { date = it }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Text("Examples: Monthly Test - September 2026, Internal Assessment 1, Annual Exam 2026. An exam is shared by all students.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            }
        },
        confirmButton = { TextButton(onClick = { onAdd(name, date) }, enabled = name.isNotBlank()) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Shows a number without a trailing ".0" for whole values — e.g. 85 not 85.0. */
internal fun fmt(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
