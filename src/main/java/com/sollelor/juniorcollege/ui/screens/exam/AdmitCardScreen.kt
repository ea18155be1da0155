/*
 * Admit cards: pick an exam, a stream and (optionally) a class, then build one PDF with an admit
 * card per active student of that class + stream, listing each student's subjects with their paper
 * dates, and share it. The exam_admit_cards route opens it (also under the name
 * ExamAdmitCardsScreen in the graph). Runs through AdmitCardViewModel; messages show in a snackbar.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.ExposedDropdown

/** The admit card drawer screen. */
@Composable
fun AdmitCardScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val context = LocalContext.current
    val vm: AdmitCardViewModel = viewModel(factory = viewModelFactory {
        initializer { AdmitCardViewModel(app.studentRepository, app.examModuleRepository, app.masterRepository) }
    })
    val exams by vm.exams.collectAsState()
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val examId by vm.examId.collectAsState()
    val classId by vm.classId.collectAsState()
    val streamId by vm.streamId.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); vm.clearMessage() } }

    AppScaffold(navController, "Admit Cards", "exam_admit_cards", userName, onLogout) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ExposedDropdown("Exam", exams.map { it.id to it.name }, examId,
                    { vm.examId.value = it }, Modifier.fillMaxWidth())
                ExposedDropdown("Stream", streams.map { it.id to it.name }, streamId,
                    { vm.streamId.value = it }, Modifier.fillMaxWidth())
                ExposedDropdown("Class", classes.map { it.id to it.name }, classId,
                    { vm.classId.value = it }, Modifier.fillMaxWidth(), nullLabel = "All classes", nullItem = -1L)
                Text(
                    "One card per active student, with the dates from the exam time table.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline,
                )
                Button(onClick = { vm.generate(context) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Building…" else "Generate admit cards")
                }
            }
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }
}
