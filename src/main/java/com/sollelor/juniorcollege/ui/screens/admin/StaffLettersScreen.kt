/*
 * Staff letters: pick a member of staff (their post, dates, subjects and father's name fill the
 * form), choose the letter (appointment, experience, relieving, salary, NOC or leave approval),
 * fill the fields that letter uses, pick PDF, Word or JPG, and Make letter builds and shares the
 * file through makeStaffLetter.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The letters makeStaffLetter knows, by the type names it reads. */
val STAFF_LETTER_TYPES = listOf("Appointment", "Experience", "Relieving", "Salary", "NOC", "Leave Approval")

/** Staff letters, a drawer screen. */
@Composable
fun StaffLettersScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // This context goes to makeStaffLetter, which needs it for its toast and share sheet.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // This scope is cancelled when the screen leaves composition, taking any unfinished letter job
    // with it.
    val scope = rememberCoroutineScope()
    // remember keeps one flow across recompositions; without it every recomposition would ask the
    // repository for a new flow and restart collection from the empty initial list.
    val staff by remember { app.staffRepository.observeAll() }.collectAsState(initial = emptyList())
    // Null until a member is chosen; Make letter checks it before doing anything.
    var staffId by remember { mutableStateOf<Long?>(null) }
    var female by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered but not saveable, so the typed values are lost when the screen leaves composition
    // or the activity is recreated.
    val f = remember { StaffLetterForm() }

    AppScaffold(navController, "Staff Letters", "staff_letters", userName, onLogout) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Choosing a member overwrites post, joining date, date of birth, subjects, classes
            // and father's name with that record's values, discarding what was typed there; the
            // other fields keep whatever an earlier choice left in them.
            LabeledDropdown("Staff member", staff, staffId, { it.staffName }, { it.id }, { id ->
                staffId = id
                // Clears the "choose first" message once a member is picked.
                error = null
                staff.firstOrNull { it.id == id }?.let { s ->
                    f.post.value = s.designation; f.joinOn.value = s.dateOfJoining; f.dob.value = s.dob
                    f.subject.value = s.subjects; f.classes.value = s.classList().joinToString(", ")
                    f.relative.value = s.fatherName
                }
            }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // female is passed to makeStaffLetter and also decides Mr. or Ms. when the letter
                // is made.
                Checkbox(checked = female, onCheckedChange = { female = it })
                Text("Woman (Ms. / her)")
            }
            Text("Letter", style = MaterialTheme.typography.titleSmall)
            // The chips write straight into f.type, which StaffLetterFields reads to decide which
            // fields to show.
            ChipRow(STAFF_LETTER_TYPES, f.type)
            StaffLetterFields(f)
            Text("Format", style = MaterialTheme.typography.titleSmall)
            // Writes f.format the same way; the three names are what makeStaffLetter receives as
            // the format.
            ChipRow(listOf("PDF", "Word", "JPG"), f.format)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = f.letterhead.value, onCheckedChange = { f.letterhead.value = it })
                Text("On the college letterhead")
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // f.busy is set before the launch and handed to makeStaffLetter with the form, so the
            // button stays disabled until that state is set back to false.
            Button(enabled = !f.busy.value, onClick = {
                val s = staff.firstOrNull { it.id == staffId }
                if (s == null) { error = "Choose a member of staff first"; return@Button }
                f.busy.value = true
                f.mr.value = if (female) "Ms." else "Mr."
                // On the main thread, where makeStaffLetter shows its toast and share sheet.
                scope.launch(Dispatchers.Main) {
                    // The MutableState holders themselves are passed, not their values, so
                    // makeStaffLetter reads the current form and can write busy back.
                    makeStaffLetter(
                        app, s.staffName, female, f.type, f.post, f.joinOn, f.mr, f.toAddress, f.subject,
                        f.training, f.pay, f.terms, f.until, f.resignedOn, f.relation, f.relative, f.salary,
                        f.purpose, f.dob, f.classes, context, f.format, f.letterhead, f.busy, f.leaveType,
                        f.leaveFrom, f.leaveTo, f.reason,
                    )
                }
            }) { Text(if (f.busy.value) "Making…" else "Make letter") }
        }
    }
}

/** The values of the letter form, each the state makeStaffLetter reads. */
class StaffLetterForm {
    /**
     * Each value is a separate MutableState, so only the composables reading it recompose when it
     * changes; type starts at Appointment and format at PDF, the first chip of each row.
     */
    val type = mutableStateOf("Appointment"); val post = mutableStateOf(""); val joinOn = mutableStateOf("")
    val mr = mutableStateOf("Mr."); val toAddress = mutableStateOf(""); val subject = mutableStateOf("")
    val training = mutableStateOf(""); val pay = mutableStateOf(""); val terms = mutableStateOf("")
    val until = mutableStateOf(""); val resignedOn = mutableStateOf(""); val relation = mutableStateOf("")
    val relative = mutableStateOf(""); val salary = mutableStateOf(""); val purpose = mutableStateOf("")
    val dob = mutableStateOf(""); val classes = mutableStateOf(""); val format = mutableStateOf("PDF")
    /**
     * letterhead starts ticked, and busy starts false so the button is enabled on first show.
     */
    val letterhead = mutableStateOf(true); val busy = mutableStateOf(false); val leaveType = mutableStateOf("")
    val leaveFrom = mutableStateOf(""); val leaveTo = mutableStateOf(""); val reason = mutableStateOf("")
}

@Composable
private fun ChipRow(options: List<String>, value: MutableState<String>) {
    // Horizontal scrolling lets the six letter chips fit on a narrow screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is selected when the state equals its text exactly; a value not in the list
        // selects none.
        options.forEach { o -> FilterChip(selected = value.value == o, onClick = { value.value = o }, label = { Text(o) }) }
    }
}

/** The fields the chosen letter type uses. */
@Composable
private fun StaffLetterFields(f: StaffLetterForm) {
    // These local helpers keep each field to one call; every edit writes the bound MutableState
    // immediately.
    @Composable fun field(label: String, s: MutableState<String>) =
        OutlinedTextField(s.value, { s.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    @Composable fun date(label: String, s: MutableState<String>) = DateField(label, s.value, { s.value = it }, Modifier.fillMaxWidth())
    // Reading f.type.value here subscribes this composable, so picking another letter recomposes
    // the field set.
    val t = f.type.value
    // Every type except Leave Approval shows this Post box first; Leave Approval shows its own
    // Post box below, bound to the same state.
    if (t != "Leave Approval") field("Post / staff type", f.post)
    when (t) {
        "Appointment" -> {
            // For Appointment, the "Post applied for" box edits f.toAddress, so makeStaffLetter
            // receives that text under toAddress.
            field("Post applied for", f.toAddress); field("Subject", f.subject); date("Joining date", f.joinOn)
            field("Training (months)", f.training); field("Pay", f.pay); field("Terms", f.terms)
        }
        "Relieving" -> {
            // For Relieving, "Father's name" edits f.toAddress, and the relieving and issue dates
            // edit f.until and f.resignedOn; makeStaffLetter receives the values under those
            // names.
            field("Father's name", f.toAddress); date("Joining date", f.joinOn)
            date("Relieving date", f.until); date("Date of issue", f.resignedOn)
        }
        "Salary", "NOC" -> {
            // Salary and NOC share these fields; only Salary adds the monthly salary box.
            field("Relation (S/o, D/o, W/o)", f.relation); field("Father's / husband's name", f.relative)
            date("Joining date", f.joinOn)
            if (t == "Salary") field("Monthly salary", f.salary)
            field("Purpose", f.purpose)
        }
        "Leave Approval" -> {
            field("Post", f.post); field("Leave type", f.leaveType); date("Leave from", f.leaveFrom)
            date("Leave to", f.leaveTo); field("Reason", f.reason)
        }
        else -> {
            // Experience is the only type in STAFF_LETTER_TYPES not matched above, so it lands
            // here.
            field("Relation (S/o, D/o, W/o)", f.relation); field("Father's / husband's name", f.relative)
            date("Date of birth", f.dob); field("Subject", f.subject); field("Classes", f.classes)
            date("Joining date", f.joinOn); date("Relieving date", f.until)
        }
    }
}
