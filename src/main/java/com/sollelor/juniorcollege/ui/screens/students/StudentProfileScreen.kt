/*
 * A student's profile, a sub screen (route student_profile/{studentId}): name, numbers, placement
 * (class, stream, batch, section, year, course by name), family and contact details, board numbers
 * and hostel, with Edit and Call buttons, then the Records buttons that open the student's fees,
 * attendance, exams, subjects, documents, contact log, certificate and achievements.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import com.sollelor.juniorcollege.data.local.entity.displayName
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.FlexibleDate

/** The profile of [studentId]; [userName] is the signed-in user. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentProfileScreen(navController: NavController, studentId: Long, userName: String) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val s by remember(studentId) { app.studentRepository.observeById(studentId) }.collectAsState(initial = null)
    val master = app.masterRepository
    val classes by remember { master.classes() }.collectAsState(initial = emptyList())
    val streams by remember { master.allStreams() }.collectAsState(initial = emptyList())
    val batches by remember { master.batches() }.collectAsState(initial = emptyList())
    val sections by remember { master.sections() }.collectAsState(initial = emptyList())
    val years by remember { master.academicYears() }.collectAsState(initial = emptyList())
    val courses by remember { master.courses() }.collectAsState(initial = emptyList())
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(s?.studentName ?: "Student") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            actions = {
                s?.mobileNo1?.takeIf { it.isNotBlank() }?.let { phone ->
                    IconButton(onClick = { ContactActions.call(context, phone) }) { Icon(Icons.Filled.Call, "Call") }
                }
                IconButton(onClick = { navController.navigate("student_edit/$studentId") }) { Icon(Icons.Filled.Edit, "Edit") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        Column(
            Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val st = s
            if (st == null) {
                EmptyState("No such student")
                return@Column
            }
            SectionCard {
                Text(st.studentName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Admission no ${st.admissionNo}" + (if (st.rollNo.isNotBlank()) "  •  Roll ${st.rollNo}" else ""))
                Text("Status: ${st.status.displayName()}", color = MaterialTheme.colorScheme.primary)
            }
            SectionCard("Placement") {
                Line("Class", classes.find { it.id == st.classId }?.name ?: st.className)
                Line("Stream", streams.find { it.id == st.streamId }?.name.orEmpty())
                Line("Batch", batches.find { it.id == st.batchId }?.name.orEmpty())
                Line("Section", sections.find { it.id == st.sectionId }?.name.orEmpty())
                Line("Academic year", years.find { it.id == st.academicYearId }?.label.orEmpty())
                Line("Course", courses.find { it.id == st.courseId }?.name.orEmpty())
                Line("Date of joining", FlexibleDate.toDisplay(st.dateOfJoining))
            }
            SectionCard("Personal") {
                Line("Father", st.fatherName)
                Line("Mother", st.motherName)
                Line("Date of birth", FlexibleDate.toDisplay(st.dob))
                Line("Gender", st.gender.name.lowercase().replaceFirstChar(Char::uppercase))
                Line("Caste", st.casteCategory)
                Line("Address", st.address)
                Line("Mobile", listOf(st.mobileNo1, st.mobileNo2).filter { it.isNotBlank() }.joinToString(", "))
                Line("WhatsApp", st.whatsappNo)
                Line("Hostel", if (st.isHosteller) "Yes ${st.hostelRoom}".trim() else "")
            }
            SectionCard("Board & IDs") {
                Line("Board", st.boardName)
                Line("Registration no", st.registrationNumber)
                Line("Board roll no", st.boardRollNumber)
                Line("Barcode", st.barcodeNumber)
                Line("PEN", st.penNo)
                Line("APAAR ID", st.apaarId)
                Line("UDISE", st.udiseCode)
                Line("ADN", listOf(st.adn1, st.adn2, st.adn3).filter { it.isNotBlank() }.joinToString(", "))
                Line("Form fill-up", if (st.formFillupDone) "Done" else "")
            }
            StudentProfileRecordsContent(navController, studentId)
        }
    }
}

/** A "label: value" line; nothing when [value] is blank. */
@Composable
private fun Line(label: String, value: String) {
    if (value.isBlank()) return
    Row { Text("$label: ", fontWeight = FontWeight.SemiBold); Text(value) }
}
