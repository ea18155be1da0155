/*
 * Staff notices (intra-staff circulars): the notices issued so far, newest first, a dialog to
 * issue one (its reference number is the next of the year), and for each notice a PDF (with the
 * college heading, or with the top left blank for printed letter paper) and a WhatsApp text.
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.StaffNoticeEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateButton
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.StaffNoticeLogic
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ===== Staff notices =====
internal fun staffNoticeUri(context: Context, c: CollegeDetailsEntity?, n: StaffNoticeEntity, letterPad: Boolean) =
    DocPdf.staffNotice(
        context,
        DocPdf.StaffNoticePrint(
            c?.name?.takeIf { it.isNotBlank() } ?: "SAMPLE JUNIOR COLLEGE",
            c?.address.orEmpty().ifBlank { "Sample Town, Sample State" },
            c?.phone ?: "", c?.email ?: "",
            n.refNo, n.date, n.audience, n.subject, n.body, n.signerName, n.signerTitle,
        ),
        letterPad
    )

/** Lists the staff notices, issues new ones as [userName], and shares each as a PDF or WhatsApp text. */
@Composable
fun StaffNoticesScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    val isAdmin = LocalIsAdmin.current
    val notices by app.staffCommsDao.observeNotices().collectAsState(initial = emptyList())
    val college by app.masterRepository.collegeDetails().collectAsState(initial = null)
    var adding by remember { mutableStateOf(false) }
    var letterPad by remember { mutableStateOf(true) }

    AppScaffold(navController, "Staff Notices", "staff_notices", userName, onLogout) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { adding = true }) { Text("+ New notice") }
                    FilterChip(letterPad, { letterPad = !letterPad }, { Text("College heading on PDF") })
                }
            }
            if (notices.isEmpty()) item { Text("No staff notices issued.") }
            items(notices, key = { it.uid }) { n ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(n.subject, fontWeight = FontWeight.SemiBold)
                        Text("${n.refNo} • ${FlexibleDate.toDisplay(n.date)} • ${n.audience}", style = MaterialTheme.typography.bodySmall)
                        Text(n.body, maxLines = 3)
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            TextButton(onClick = { scope.launch { shareStaffNotice(context, college, n, letterPad) } }) { Text("PDF") }
                            TextButton(onClick = {
                                ContactActions.shareText(context, StaffNoticeLogic.whatsAppText(
                                    college?.name?.takeIf { it.isNotBlank() } ?: "SAMPLE JUNIOR COLLEGE", n.refNo,
                                    FlexibleDate.toDisplay(n.date), n.audience, n.subject, n.body, n.signerName, n.signerTitle))
                            }) { Text("WhatsApp") }
                            if (isAdmin) TextButton(onClick = {
                                scope.launch { app.staffCommsDao.softDeleteNotice(n.uid, System.currentTimeMillis()) }
                            }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
            }
        }
    }

    if (adding) {
        var date by remember { mutableStateOf(todayIso()) }
        var audience by remember { mutableStateOf(StaffNoticeLogic.AUDIENCES.first()) }
        var subject by remember { mutableStateOf("") }
        var body by remember { mutableStateOf("") }
        var signerName by remember { mutableStateOf("") }
        var signerTitle by remember { mutableStateOf("Principal") }
        // The number follows the notices of the notice's own year.
        val refNo = StaffNoticeLogic.nextRefNo(notices.map { it.refNo },
            StaffNoticeLogic.yearOf(date, LocalDate.now().year))
        AlertDialog(onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(enabled = subject.isNotBlank() && body.isNotBlank(), onClick = {
                    val n = StaffNoticeEntity(refNo = refNo, date = date, audience = audience, subject = subject.trim(),
                        body = body.trim(), signerName = signerName.trim(), signerTitle = signerTitle.trim(), createdBy = userName)
                    scope.launch { app.staffCommsDao.upsertNotice(n) }
                    adding = false
                }) { Text("Issue") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
            title = { Text("New notice") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Ref: $refNo", style = MaterialTheme.typography.bodySmall)
                    DateButton("Date", date, { date = it }, Modifier.fillMaxWidth())
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        StaffNoticeLogic.AUDIENCES.forEach { a -> FilterChip(audience == a, { audience = a }, { Text(a) }) }
                    }
                    OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text("Subject") }, singleLine = true)
                    OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("Notice text") }, minLines = 3)
                    OutlinedTextField(signerName, { signerName = it }, Modifier.fillMaxWidth(), label = { Text("Signed by") }, singleLine = true)
                    OutlinedTextField(signerTitle, { signerTitle = it }, Modifier.fillMaxWidth(), label = { Text("Designation") }, singleLine = true)
                }
            })
    }
}

/** Builds the PDF of notice [n] off the main thread and shares it, or tells that it could not be made. */
private suspend fun shareStaffNotice(context: Context, c: CollegeDetailsEntity?, n: StaffNoticeEntity, letterPad: Boolean) {
    val uri = withContext(Dispatchers.IO) { staffNoticeUri(context, c, n, letterPad) }
    if (uri != null) PdfExporter.sharePdf(context, uri) else toast(context, "Could not build the PDF")
}
