/*
 * The recycle bin, a drawer screen for administrators (route recycle_bin): the fee payments and
 * parent-contact entries that the student screens deleted (they are only marked deleted), each
 * with the student it belongs to and a Restore button that brings it back.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ContactChannel
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.launch

/** The deleted fee payments and contact-log entries, to restore. */
@Composable
fun RecycleBinScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // Every repository comes from the application object; there is no view model behind this
    // screen.
    val app = LocalContext.current.applicationContext as SollelorApp
    // Restores launch in this composition-bound scope, so any still running are cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // remember keeps the same flow across recompositions. The list is empty until the first
    // emission arrives.
    val payments by remember { app.feeRepository.observeDeletedPayments() }.collectAsState(initial = emptyList())
    val contacts by remember { app.contactLogRepository.observeDeleted() }.collectAsState(initial = emptyList())
    // This student list is used only to look up names by id for the rows below.
    val students by remember { app.studentRepository.filterForList(null, null) }.collectAsState(initial = emptyList())
    // A payment or entry whose student is not in this list gets a blank name, and its name line is
    // then left out.
    val names = students.associate { it.id to it.studentName }

    AppScaffold(navController, "Recycle bin", "recycle_bin", userName, onLogout) { p ->
        LazyColumn(Modifier.padding(p).fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty message shows only when both lists are empty; otherwise each non-empty
            // list gets its own heading.
            if (payments.isEmpty() && contacts.isEmpty()) item { EmptyState("The recycle bin is empty") }
            if (payments.isNotEmpty()) item { Text("Fee payments", style = MaterialTheme.typography.titleMedium) }
            // Lazy list keys must be unique across the whole list, so the "p" and "c" prefixes
            // keep a payment and a contact entry with the same number from clashing.
            items(payments, key = { "p${it.id}" }) { pay ->
                Entry(
                    "Bill ${pay.billNo}  •  ₹${fmt(pay.amount)}  •  ${FlexibleDate.toDisplay(pay.paidDate)}",
                    names[pay.studentId].orEmpty(),
                ) { scope.launch { app.feeRepository.restorePayment(pay.id) } }
            }
            if (contacts.isNotEmpty()) item { Text("Contact log", style = MaterialTheme.typography.titleMedium) }
            // A contact entry with a blank reason shows its note in the summary instead.
            items(contacts, key = { "c${it.uid}" }) { e ->
                Entry(
                    "${ContactChannel.label(e.channel)}  •  ${FlexibleDate.toDisplay(e.contactDate)}  •  ${e.reason.ifBlank { e.note }}",
                    names[e.studentId].orEmpty(),
                ) { scope.launch { app.contactLogRepository.restore(e.uid) } }
            }
        }
    }
}

/** One deleted row: what it was, whose, and Restore. */
@Composable
private fun Entry(what: String, student: String, onRestore: () -> Unit) {
    // Entry is shared by both kinds of row; the caller passes in the text and the restore action.
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(what, fontWeight = FontWeight.SemiBold)
                // The student's name line is drawn only when the lookup found a name.
                if (student.isNotBlank()) Text(student, style = MaterialTheme.typography.bodySmall)
            }
            // The button only calls onRestore, which launches the repository's restore for that
            // row's id.
            TextButton(onClick = onRestore) { Text("Restore") }
        }
    }
}
