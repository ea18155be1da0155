/*
 * The activity log: every audit entry, newest first (time, who, what, detail), narrowed by a
 * search over those texts. Above it, "Last seen" gives the newest time of each watched action
 * (deletions, archiving, locks, undone payments) per record, from AuditLogDao.observeLastSeen.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The entries of [log] whose category, action, actor, record or detail contain [query] (any case). */
fun filterActivityLog(log: List<AuditLogEntity>, query: String): List<AuditLogEntity> {
    // A query that is empty after trimming returns log itself, so spaces alone never hide entries;
    // otherwise the trimmed text is what gets matched.
    val q = query.trim()
    if (q.isEmpty()) return log
    // An entry is kept when any of the five texts contains the query, ignoring case, and log's
    // order is kept; for example "FEE" keeps an entry whose action is "Fee paid".
    return log.filter { e -> listOf(e.entityType, e.action, e.actor, e.entityId, e.detail).any { it.contains(q, ignoreCase = true) } }
}

/** The activity log, a drawer screen. */
@Composable
fun ActivityLogScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    // Remembered so the DAO is looked up once, not on every recomposition.
    val dao = remember { app.database.auditLogDao() }
    // The flow is remembered so collection isn't restarted on each recomposition; until its first
    // list arrives log is empty, so the "Nothing logged yet." state can show for a moment.
    val log by remember { dao.observeRecent() }.collectAsState(initial = emptyList())
    val lastSeen by remember { dao.observeLastSeen() }.collectAsState(initial = emptyList())
    // Saveable, so the search text survives recreation of the activity.
    var query by rememberSaveable { mutableStateOf("") }
    // Locale.US keeps the month abbreviation and AM/PM in English whatever the device language.
    val fmt = remember { SimpleDateFormat("dd-MMM-yyyy h:mm a", Locale.US) }
    // Recomputed on every recomposition from the current log and query, so new entries and each
    // keystroke show at once.
    val shown = filterActivityLog(log, query)

    AppScaffold(navController, "Activity Log", "activity_log", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedTextField(query, { query = it }, label = { Text("Search the log") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            if (lastSeen.isNotEmpty()) item {
                SectionCard("Last seen") {
                    // Newest first, whatever order the DAO returns; every ':' in k is shown as a
                    // space before the formatted time.
                    lastSeen.sortedByDescending { it.lastSeen }.forEach { s ->
                        Text("${s.k.replace(':', ' ')} — ${fmt.format(Date(s.lastSeen))}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item { Text("${shown.size} of ${log.size} entries", style = MaterialTheme.typography.bodySmall) }
            // The message tells an empty log apart from a search with no match.
            if (shown.isEmpty()) item { EmptyState(if (log.isEmpty()) "Nothing logged yet." else "No entries match \"${query.trim()}\".") }
            // Keyed on id so rows keep their identity as new entries arrive at the top.
            items(shown, key = { it.id }) { e ->
                SectionCard {
                    // A blank action falls back to the entity type as the heading.
                    Text(e.action.ifBlank { e.entityType }, fontWeight = FontWeight.SemiBold)
                    if (e.detail.isNotBlank()) Text(e.detail, style = MaterialTheme.typography.bodyMedium)
                    // Time, actor and entity type are joined by bullets; a blank actor or type
                    // becomes null and is dropped, so no empty segment or doubled bullet appears.
                    Text(
                        listOfNotNull(fmt.format(Date(e.occurredAt)), e.actor.ifBlank { null }, e.entityType.ifBlank { null }).joinToString(" • "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
