/*
 * The certificate register: every numbered certificate the college has issued (the numbers are
 * handed out by the cloud when a certificate is made), newest first, with a search over number,
 * student, admission number, type and purpose. The register is read from the cloud when the
 * screen opens and on Refresh.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.SupabaseConfig
import org.json.JSONObject

/** One register entry as the cloud keeps it. */
data class IssuedCertificate(
    val number: String,
    val type: String,
    val studentName: String,
    val admissionNo: String,
    val className: String,
    val purpose: String,
    val issuedBy: String,
) {
    /**
     * Every column is read with optString, which gives blank for a missing key. A JSON null comes
     * back as the text "null", and purpose and issuedBy are cleared of it, so {"purpose": null}
     * yields purpose "".
     */
    companion object {
        /** The entry in cloud row [o]; missing columns are blank. */
        fun of(o: JSONObject) = IssuedCertificate(
            o.optString("number"), o.optString("type"), o.optString("student_name"), o.optString("admission_no"),
            o.optString("class_name"), o.optString("purpose"), o.optString("issued_by"),
        ).let { c -> c.copy(purpose = c.purpose.takeIf { it != "null" }.orEmpty(), issuedBy = c.issuedBy.takeIf { it != "null" }.orEmpty()) }
    }

    /** Whether [query] (trimmed, any case) is part of the number, name, admission no, type or purpose. */
    fun matches(query: String): Boolean = query.isBlank() ||
        listOf(number, studentName, admissionNo, type, purpose).any { it.contains(query.trim(), ignoreCase = true) }
}

/** The register of numbered certificates, read from the cloud, with search. */
@Composable
fun CertificateRegisterScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The app object is needed for its sync repository. The cast holds only when the application
    // class is SollelorApp.
    val app = LocalContext.current.applicationContext as SollelorApp
    var entries by remember { mutableStateOf<List<IssuedCertificate>>(emptyList()) }
    var message by remember { mutableStateOf("Loading…") }
    var query by remember { mutableStateOf("") }
    var reloads by remember { mutableIntStateOf(0) }
    // Keyed on the reload counter, so each Refresh cancels any load still running and starts a new
    // one; the first run happens when the screen enters composition. The message is reset to
    // Loading first so an earlier error does not linger.
    LaunchedEffect(reloads) {
        message = "Loading…"
        // Without cloud settings the load stops here, and entries keep whatever an earlier load
        // put there.
        if (!SupabaseConfig.isConfigured()) { message = "Cloud sync is not set up, so the register cannot be read."; return@LaunchedEffect }
        // On success the entries are replaced and the message cleared to blank. On failure the old
        // entries stay and the message names the error, falling back to the exception's class name
        // when it has no message.
        message = runCatching { app.syncRepository.certificateRegister().map { IssuedCertificate.of(it) } }
            .fold({ entries = it; "" }, { "Could not read the register: ${it.message ?: it.javaClass.simpleName}" })
    }
    // The search is applied on each recomposition, so typing needs no reload.
    val shown = entries.filter { it.matches(query) }

    AppScaffold(navController, "Certificate register", "certificate_register", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedTextField(query, { query = it }, label = { Text("Search — number, student, admission no, type") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // For example, 3 matches out of 40 loaded reads "3 of 40 certificates".
                    Text("${shown.size} of ${entries.size} certificates", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { reloads++ }) { Text("Refresh") }
                }
            }
            // A non-blank message replaces only the empty-list text. The cards of shown are still
            // drawn below it, so during a reload the previous entries stay visible under Loading.
            if (message.isNotBlank()) item { Text(message, color = MaterialTheme.colorScheme.error) }
            else if (shown.isEmpty()) item { Text(if (entries.isEmpty()) "No certificate issued yet." else "No certificate matches.") }
            // Keys are certificate numbers, so each number must appear once among the shown
            // entries.
            items(shown, key = { it.number }) { c ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(c.number, fontWeight = FontWeight.SemiBold)
                        Text(listOf(c.studentName, c.admissionNo, c.className).filter { it.isNotBlank() }.joinToString(" · "))
                        // Blank parts are dropped before joining, and issuedBy gets its "by"
                        // prefix only when present. For example, type "Bonafide", a blank purpose
                        // and issuer "Clerk" give "Bonafide · by Clerk".
                        Text(listOf(c.type, c.purpose, c.issuedBy.takeIf { it.isNotBlank() }?.let { "by $it" }.orEmpty())
                            .filter { it.isNotBlank() }.joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
        }
    }
}
