/*
 * Parent follow-ups that have come due: open contact-log follow-ups (by student) and open
 * enquiries whose follow-up day is today or earlier, oldest first. Each row calls or messages the
 * parent (FollowUpContactAction) and can be ticked off: a contact's follow-up is marked done, an
 * enquiry's follow-up day is cleared.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.screens.admissions.isDue
import com.sollelor.juniorcollege.ui.screens.office.toast
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.launch

/**
 * A follow-up that has come due: who it is about, the parent's [phone], what it is [about] and
 * the day it was [due]; [logUid] names a contact-log entry, [enquiry] an enquiry.
 */
data class FollowUpRow(
    val name: String,
    val rollNo: String,
    val phone: String,
    val about: String,
    val due: String,
    val logUid: String? = null,
    val enquiry: EnquiryEntity? = null,
)

/** Shows [msg] briefly. */
internal fun Context.toast(msg: String) = toast(this, msg)

/** The open follow-ups of [logs] and [enquiries] due on or before [today], oldest first. */
fun followUpRows(today: String, logs: List<ContactLogEntity>, students: Map<Long, StudentEntity>, enquiries: List<EnquiryEntity>): List<FollowUpRow> {
    /**
     * A log entry counts only when its follow-up is not done, has a day set, and that day is not
     * after today; the check compares strings character by character, so it orders days correctly
     * only when followUpDate and today use the same fixed-width, year-first form.
     */
    val fromLogs = logs.filter { !it.followUpDone && it.followUpDate.isNotBlank() && it.followUpDate <= today }.map { e ->
        val s = students[e.studentId]
        // When the student is not in the map, for example because they are not active, the name
        // falls back to "Student #id" and the roll and phone to empty. The phone is mobileNo1, or
        // whatsappNo when mobileNo1 is blank, and the about text joins only the non-blank reason
        // and note, so a note alone shows without a dash.
        FollowUpRow(s?.studentName ?: "Student #${e.studentId}", s?.rollNo.orEmpty(), s?.let { it.mobileNo1.ifBlank { it.whatsappNo } }.orEmpty(),
            listOf(e.reason, e.note).filter { it.isNotBlank() }.joinToString(" — "), e.followUpDate, logUid = e.uid)
    }
    /**
     * Which enquiries are due is left to isDue. Each enquiry row carries the entity itself, so
     * Done can save a copy of it.
     */
    val fromEnquiries = enquiries.filter { isDue(today, it) }.map { e ->
        FollowUpRow(e.studentName, "-", e.mobile, "Enquiry", e.followUpDate, enquiry = e)
    }
    /**
     * sortedBy is stable, so rows with the same due string keep log entries ahead of enquiries,
     * each in their input order.
     */
    return (fromLogs + fromEnquiries).sortedBy { it.due }
}

/** The follow-ups screen (drawer form). */
@Composable
fun FollowUpsScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // The application must be SollelorApp, or this cast throws a ClassCastException.
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // remember stops each flow from being created again on recomposition, and each list stays
    // empty until its flow first emits.
    val logs by remember { app.contactLogRepository.observeAll() }.collectAsState(emptyList())
    val students by remember { app.studentRepository.observeAllActive() }.collectAsState(emptyList())
    val enquiries by remember { app.enquiryRepository.observeAll() }.collectAsState(emptyList())
    // Rows are rebuilt, and today read again, only when one of the three lists changes.
    val rows = remember(logs, students, enquiries) {
        // associateBy keeps the last student for a repeated id.
        followUpRows(EnquiryRepository.today(), logs, students.associateBy { it.id }, enquiries)
    }

    AppScaffold(navController, "Follow-ups", "follow_ups", userName, onLogout) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Text("${rows.size} follow-up(s) due", fontWeight = FontWeight.Bold)
            // The empty message sits under the count, and the empty list below it takes no space.
            if (rows.isEmpty()) EmptyState("No follow-ups due")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Lazy list keys must be unique. Log rows use their uid and enquiry rows use "enq"
                // plus the id, which keeps the two kinds apart.
                items(rows, key = { it.logUid ?: "enq${it.enquiry?.id}" }) { r ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            // Enquiry rows have no real roll number, so they show "enquiry" in
                            // place of it.
                            Text(if (r.enquiry == null) "${r.name} · Roll ${r.rollNo}" else "${r.name} · enquiry", fontWeight = FontWeight.SemiBold)
                            // The about part is dropped when blank, and a missing phone reads " ·
                            // no number".
                            Text("Due ${FlexibleDate.toDisplay(r.due)}" + (if (r.about.isBlank()) "" else " · ${r.about}") +
                                if (r.phone.isBlank()) " · no number" else " · ${r.phone}", style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Call is disabled without a number, but WhatsApp stays enabled
                                // and leaves a blank number to FollowUpContactAction.
                                OutlinedButton(onClick = { ContactActions.call(context, r.phone) }, enabled = r.phone.isNotBlank()) { Text("Call") }
                                OutlinedButton(onClick = FollowUpContactAction(r, context)) { Text("WhatsApp") }
                                TextButton(onClick = {
                                    scope.launch {
                                        // A log entry is marked done through its uid and then
                                        // fails the followUpDone filter when the flow emits again.
                                        // An enquiry is saved with an empty follow-up day.
                                        if (r.logUid != null) app.contactLogRepository.markFollowUpDone(r.logUid)
                                        else r.enquiry?.let { app.enquiryRepository.save(it.copy(followUpDate = "")) }
                                    }
                                }) { Text("Done") }
                            }
                        }
                    }
                }
            }
        }
    }
}
