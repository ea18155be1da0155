/*
 * Certificates and office letters for one student, a sub screen (route
 * student_certificate/{studentId}): pick the type, write the purpose, choose letterhead, file
 * format and photo, and Generate; the CertificateViewModel writes the file, enters a certificate
 * in the register (its number comes from the cloud) and opens the share sheet, and its message
 * is shown here.
 */
package com.sollelor.juniorcollege.ui.screens.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

/** The certificate and letter types CertificateViewModel writes. */
private val TYPES = listOf(
    "Bonafide", "Study", "Character", "Conduct", "College Leaving", "Fee Clearance",
    "Parent Letter", "Admission Confirmation", "Fee Reminder", "Attendance Warning",
)

/** The file formats CertificateViewModel writes. */
private val FORMATS = listOf("PDF", "Word", "JPG")

/** Certificates for [studentId]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentCertificateScreen(navController: NavController, studentId: Long) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val vm: CertificateViewModel = viewModel(factory = viewModelFactory {
        initializer {
            CertificateViewModel(app.studentRepository, app.masterRepository, app.feeRepository, app.syncRepository,
                app.sessionManager, studentId, app.attendanceRepository)
        }
    })
    val name by vm.studentName.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    var type by remember { mutableStateOf(TYPES.first()) }
    var purpose by remember { mutableStateOf("") }
    var format by remember { mutableStateOf(FORMATS.first()) }
    var letterhead by remember { mutableStateOf(true) }
    var withPhoto by remember { mutableStateOf(false) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Certificate · $name") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        Column(
            Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ExposedDropdown("Certificate type", TYPES.map { it to it }, type, { t -> t?.let { type = it } }, Modifier.fillMaxWidth())
            OutlinedTextField(purpose, { purpose = it }, label = { Text("Purpose (e.g. scholarship)") }, modifier = Modifier.fillMaxWidth())
            ExposedDropdown("File", FORMATS.map { it to it }, format, { f -> f?.let { format = it } }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(letterhead, { letterhead = it }); Text("Print the letterhead")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(withPhoto, { withPhoto = it }); Text("With the student's photo")
            }
            Button(
                onClick = { vm.clearMessage(); vm.generate(context, type, purpose.trim(), letterhead, format, withPhoto) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Generate & share") }
            if (busy) CircularProgressIndicator()
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
