/*
 * Parents' phone numbers by class: each current student with the parents' names and numbers, a
 * call and a WhatsApp button, and the whole list as a contacts file (VCF) to import on a phone and
 * make WhatsApp broadcast lists from.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.screens.office.toast
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.FileNames

/** The parent's number of [s]: the WhatsApp number, else the first mobile, else the second. */
fun parentPhone(s: StudentEntity): String =
    s.whatsappNo.ifBlank { s.mobileNo1 }.ifBlank { s.mobileNo2 }.trim()

/**
 * A contacts file (vCard 3.0) with one card per student of [students] who has a number, named
 * "<student> Parent <class> <roll>" so a phone's contacts list keeps a class together.
 */
fun parentContactsVcf(students: List<StudentEntity>, className: (StudentEntity) -> String): String =
    students.filter { parentPhone(it).isNotBlank() }.joinToString("") { s ->
        val name = listOf(s.studentName, "Parent", className(s), s.rollNo).filter { it.isNotBlank() }.joinToString(" ")
        "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:$name\r\nN:$name;;;;\r\nTEL;TYPE=CELL:${parentPhone(s)}\r\nEND:VCARD\r\n"
    }

/** Parents' numbers of the current students, by class, with call, WhatsApp and a VCF to share. */
@Composable
fun ParentContactsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The context is used for calls, WhatsApp, writing the VCF and starting the share chooser.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val students by app.studentRepository.observeAllActive().collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    var classId by remember { mutableStateOf<Long?>(null) }
    var query by remember { mutableStateOf("") }
    // The class-table names are keyed by id for the className lambda below.
    val classNames = classes.associate { it.id to it.name }
    // This one lambda gives the class name both for sorting and for the vCard names, so the two
    // always agree. It uses the class-table name when the id is known, else the student's stored
    // className.
    val className = { s: StudentEntity -> s.classId?.let { classNames[it] } ?: s.className }
    val inClass = students.filter { classId == null || it.classId == classId }
        .sortedWith(compareBy<StudentEntity>({ className(it) }, { it.rollNo.toIntOrNull() ?: Int.MAX_VALUE }, { it.studentName }))
    // A blank query shows everyone. Otherwise the trimmed query matches, ignoring case, anywhere
    // in the name, parents' names, roll or number, so "9876" finds any number containing those
    // digits.
    val shown = inClass.filter { s ->
        query.isBlank() || listOf(s.studentName, s.fatherName, s.motherName, s.rollNo, parentPhone(s))
            .any { it.contains(query.trim(), ignoreCase = true) }
    }

    AppScaffold(navController, "Parent contacts", "parent_contacts", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                ExposedDropdown("Class", classes.map { it.id to it.name }, classId, { classId = it },
                    Modifier.fillMaxWidth(), nullLabel = "All classes", nullItem = -1L)
            }
            item {
                OutlinedTextField(query, { query = it }, label = { Text("Search — student, parent, number") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            item {
                // The count is taken over the class selection, not the search result. For example,
                // "28 of 30 with a number" stays the same while typing a search.
                val withPhone = inClass.count { parentPhone(it).isNotBlank() }
                Column {
                Text("$withPhone of ${inClass.size} with a number", style = MaterialTheme.typography.bodySmall)
                // The file holds every student in inClass who has a number, whatever the search
                // shows. An empty file stops early with a toast. The read-URI grant lets the
                // receiving app open the file. FLAG_ACTIVITY_NEW_TASK lets startActivity work when
                // the context is not an Activity.
                Button(modifier = Modifier.fillMaxWidth(), onClick = {
                    val vcf = parentContactsVcf(inClass, className)
                    if (vcf.isEmpty()) { toast(context, "No parent numbers to share"); return@Button }
                    val uri = FileNames.writeExport(context, "parent_contacts", "vcf") { it.write(vcf.toByteArray()) }
                    if (uri == null) { toast(context, "Could not write the contacts file"); return@Button }
                    val send = Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "Share contacts").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text("Share as contacts file (VCF)") }
                }
            }
            // Cards follow the search, keyed by id. The number is worked out once per card and
            // used for the text and both buttons.
            items(shown, key = { it.id }) { s ->
                val phone = parentPhone(s)
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(listOf(s.rollNo, s.studentName).filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.SemiBold)
                        // Both parents' names are joined with " / ". When both are blank, a
                        // placeholder is shown.
                        Text(listOf(s.fatherName, s.motherName).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { "Parents' names not noted" },
                            style = MaterialTheme.typography.bodySmall)
                        // A missing number is shown as "No number" in the error colour, and the
                        // buttons below are hidden.
                        Text(phone.ifBlank { "No number" }, style = MaterialTheme.typography.bodySmall,
                            color = if (phone.isBlank()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                        // The Call and WhatsApp buttons appear only when the student has a parent
                        // number.
                        if (phone.isNotBlank()) Row {
                            TextButton(onClick = { ContactActions.call(context, phone) }) { Text("Call") }
                            // WhatsApp opens with an empty message. If openWhatsApp returns false,
                            // a toast is shown.
                            TextButton(onClick = {
                                if (!ContactActions.openWhatsApp(context, phone, "")) toast(context, "No valid contact number")
                            }) { Text("WhatsApp") }
                        }
                    }
                }
            }
        }
    }
}
