/*
 * The student form, as two sub screens: Add student (route student_add), which saves a new row and
 * opens its profile, and Edit student (route student_edit/{studentId}), which saves the changed
 * row and goes back. The form holds every field of StudentEntity, in the order of the student CSV:
 * identity, family, contact, board numbers, placement (year, course, stream, class, batch,
 * section, picked from the master lists), hostel, ADN numbers, status and form fill-up.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.data.local.entity.displayName
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

/** Adds a student; on save the new student's profile opens in place of the form. */
@Composable
fun StudentAddScreen(navController: NavController) {
    // The new row's id opens its profile. popUpTo with inclusive removes student_add from the back
    // stack, so Back from the profile skips the form.
    StudentForm(navController, null) { id ->
        navController.navigate("student_profile/$id") { popUpTo("student_add") { inclusive = true } }
    }
}

/** Edits the student [studentId]; on save it goes back. */
@Composable
fun StudentEditScreen(navController: NavController, studentId: Long) {
    // The saved id is not needed here, because the profile being edited is already below on the
    // back stack.
    StudentForm(navController, studentId) { navController.popBackStack() }
}

/** The caste categories the form offers (the CSV's Gen/SC/ST/OBC). */
private val CASTES = listOf("Gen", "SC", "ST", "OBC")

/**
 * Shared by both routes: a null studentId means a new student. The view model supplies the row to
 * start from and the master lists, and only its save stores anything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudentForm(navController: NavController, studentId: Long?, onSaved: (Long) -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val vm: StudentFormViewModel = viewModel(factory = viewModelFactory {
        initializer { StudentFormViewModel(app.studentRepository, app.masterRepository, studentId) }
    })
    // Until loaded has a value, the content lambda returns early, so only the top bar shows while
    // the row is read.
    val loaded by vm.loaded.collectAsState()
    val error by vm.error.collectAsState()
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (studentId == null) "Add student" else "Edit student") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        val start = loaded ?: return@Scaffold
        // The form edits a copy of the loaded row; nothing is stored until Save.
        var s by remember(start) { mutableStateOf(start) }
        // The master lists are collected only once the row is loaded. They fill the placement
        // menus.
        val classes by vm.classes.collectAsState()
        val streams by vm.streams.collectAsState()
        val batches by vm.batches.collectAsState()
        val sections by vm.sections.collectAsState()
        val courses by vm.courses.collectAsState()
        val years by vm.years.collectAsState()
        Column(
            Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Every field replaces s with a data-class copy that changes one property. The keyed
            // remember resets these edits if loaded emits a different row.
            Field("Student name *", s.studentName) { s = s.copy(studentName = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Admission no *", s.admissionNo, Modifier.weight(1f)) { s = s.copy(admissionNo = it) }
                Field("Roll no", s.rollNo, Modifier.weight(1f)) { s = s.copy(rollNo = it) }
            }
            Field("Father's name", s.fatherName) { s = s.copy(fatherName = it) }
            Field("Mother's name", s.motherName) { s = s.copy(motherName = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DateField("Date of birth", s.dob, { s = s.copy(dob = it) }, Modifier.weight(1f))
                // Gender labels come from the enum names, for example FEMALE becomes "Female". A
                // null pick is ignored, so a gender always stays set.
                ExposedDropdown("Gender", Gender.entries.map { it to it.name.lowercase().replaceFirstChar(Char::uppercase) },
                    s.gender, { g -> g?.let { s = s.copy(gender = it) } }, Modifier.weight(1f))
            }
            Field("Address", s.address) { s = s.copy(address = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Mobile 1", s.mobileNo1, Modifier.weight(1f), phone = true) { s = s.copy(mobileNo1 = it) }
                Field("Mobile 2", s.mobileNo2, Modifier.weight(1f), phone = true) { s = s.copy(mobileNo2 = it) }
            }
            Field("WhatsApp no", s.whatsappNo, phone = true) { s = s.copy(whatsappNo = it) }
            // A blank caste shows as no selection. Picking the "—" entry stores an empty string,
            // because a null from the menu is turned into "" by orEmpty.
            ExposedDropdown("Caste category", CASTES.map { it to it }, s.casteCategory.takeIf { it.isNotBlank() },
                { s = s.copy(casteCategory = it.orEmpty()) }, Modifier.fillMaxWidth(), nullLabel = "—", nullItem = "")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("PEN no", s.penNo, Modifier.weight(1f)) { s = s.copy(penNo = it) }
                Field("APAAR ID", s.apaarId, Modifier.weight(1f)) { s = s.copy(apaarId = it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("UDISE code", s.udiseCode, Modifier.weight(1f)) { s = s.copy(udiseCode = it) }
                Field("Board", s.boardName, Modifier.weight(1f)) { s = s.copy(boardName = it) }
            }
            Text("Placement", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each placement menu offers a "—" entry beside the master rows. Whatever the menu
                // returns is copied straight into the row.
                ExposedDropdown("Academic year", years.map { it.id to it.label }, s.academicYearId,
                    { s = s.copy(academicYearId = it) }, Modifier.weight(1f), nullLabel = "—", nullItem = -1L)
                ExposedDropdown("Course", courses.map { it.id to it.name }, s.courseId,
                    { s = s.copy(courseId = it) }, Modifier.weight(1f), nullLabel = "—", nullItem = -1L)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The asterisk is only label text, and this screen runs no check of its own before
                // Save.
                ExposedDropdown("Class *", classes.map { it.id to it.name }, s.classId,
                    { s = s.copy(classId = it) }, Modifier.weight(1f), nullLabel = "—", nullItem = -1L)
                ExposedDropdown("Stream", streams.map { it.id to it.name }, s.streamId,
                    { s = s.copy(streamId = it) }, Modifier.weight(1f), nullLabel = "—", nullItem = -1L)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ExposedDropdown("Batch", batches.map { it.id to it.name }, s.batchId,
                    { s = s.copy(batchId = it) }, Modifier.weight(1f), nullLabel = "—", nullItem = -1L)
                ExposedDropdown("Section", sections.map { it.id to it.name }, s.sectionId,
                    { s = s.copy(sectionId = it) }, Modifier.weight(1f), nullLabel = "—", nullItem = -1L)
            }
            DateField("Date of joining", s.dateOfJoining, { s = s.copy(dateOfJoining = it) }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Hosteller", Modifier.weight(1f))
                Switch(checked = s.isHosteller, onCheckedChange = { s = s.copy(isHosteller = it) })
            }
            // The room field hides when Hosteller is off, but turning the switch off does not
            // clear hostelRoom. The old room is still saved.
            if (s.isHosteller) Field("Hostel room", s.hostelRoom) { s = s.copy(hostelRoom = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("ADN 1", s.adn1, Modifier.weight(1f)) { s = s.copy(adn1 = it) }
                Field("ADN 2", s.adn2, Modifier.weight(1f)) { s = s.copy(adn2 = it) }
                Field("ADN 3", s.adn3, Modifier.weight(1f)) { s = s.copy(adn3 = it) }
            }
            // Labels come from displayName for every StudentStatus entry. A null pick is ignored,
            // so status is never left empty.
            ExposedDropdown("Status", StudentStatus.entries.map { it to it.displayName() }, s.status,
                { st -> st?.let { s = s.copy(status = it) } }, Modifier.fillMaxWidth())
            Field("Registration number", s.registrationNumber) { s = s.copy(registrationNumber = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Board roll number", s.boardRollNumber, Modifier.weight(1f)) { s = s.copy(boardRollNumber = it) }
                Field("Barcode number", s.barcodeNumber, Modifier.weight(1f)) { s = s.copy(barcodeNumber = it) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = s.formFillupDone, onCheckedChange = { s = s.copy(formFillupDone = it) })
                Text("Board form fill-up done")
            }
            // The view model's error, for example a refused save, shows above the Save button
            // until it changes.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The whole edited copy goes to the view model together with onSaved. Navigation
            // happens only if the view model calls onSaved.
            Button(onClick = { vm.save(s, onSaved) }, modifier = Modifier.fillMaxWidth()) { Text("Save") }
        }
    }
}

/** One text field of the form; [phone] asks for the phone keyboard. */
@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), phone: Boolean = false, onChange: (String) -> Unit) {
    // Every field is single-line. The phone keyboard is a hint, so other characters can still be
    // entered.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (phone) KeyboardOptions(keyboardType = KeyboardType.Phone) else KeyboardOptions.Default,
        modifier = modifier,
    )
}
