/*
 * The parts above the cards of the enquiries list: the summary with the way to the pipeline, the
 * banner for enrolled students whose documents are late, the search bar, the session and status
 * filters (with their counts) and the text shown when no card matches.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus

/** Counts of the session's enquiries and the way to the admission pipeline. */
@Composable
internal fun EnquiriesSummary(inSession: List<EnquiryRow>, inProgress: Int, enrolled: Int, navController: NavController) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${inSession.size} enquiries", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("$inProgress in progress  •  $enrolled enrolled", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { navController.navigate("admission_pipeline") }) { Text("Pipeline") }
        }
    }
}

/** Tells how many enrolled students' documents are 7+ days late; "Show" filters to them. */
@Composable
internal fun EnquiriesDocsBanner(
    special: MutableState<String?>,
    status: MutableState<String?>,
    session: MutableState<String?>,
    docsLate: Set<Long>,
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${docsLate.size} admission(s) with documents pending 7+ days", Modifier.weight(1f))
            TextButton(onClick = { special.value = "docs"; status.value = null; session.value = null }) { Text("Show") }
        }
    }
}

/** Search by name, father, mobile, address or code. */
@Composable
internal fun EnquiriesSearchBar(query: MutableState<String>) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Search enquiries") },
        singleLine = true,
    )
}

/** One chip per admission session, and "All sessions". */
@Composable
internal fun EnquiriesSessionFilter(session: MutableState<String?>, sessions: List<String>) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = session.value == null, onClick = { session.value = null }, label = { Text("All sessions") })
        sessions.forEach { s ->
            FilterChip(selected = session.value == s, onClick = { session.value = s }, label = { Text(s) })
        }
    }
}

/**
 * Chips for every stage present (with counts) and for the special lists: follow-ups due, enrolled
 * but not migrated, documents late. Picking a stage clears the special list and the other way round.
 */
@Composable
internal fun EnquiriesStatusFilter(
    status: MutableState<String?>,
    special: MutableState<String?>,
    inSession: List<EnquiryRow>,
    dueCount: Int,
    counts: Map<String, Int>,
    notMigratedCount: Int,
    docsLateCount: Int,
) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(
            selected = status.value == null && special.value == null,
            onClick = { status.value = null; special.value = null },
            label = { Text("All (${inSession.size})") },
        )
        fun pickSpecial(s: String) { special.value = if (special.value == s) null else s; status.value = null }
        if (dueCount > 0) FilterChip(special.value == "due", { pickSpecial("due") }, { Text("Follow-up due ($dueCount)") })
        EnquiryStatus.ALL.filter { (counts[it] ?: 0) > 0 }.forEach { s ->
            FilterChip(
                selected = status.value == s,
                onClick = { status.value = if (status.value == s) null else s; special.value = null },
                label = { Text("${EnquiryStatus.label(s)} (${counts[s]})") },
            )
        }
        if (notMigratedCount > 0) FilterChip(special.value == "notMigrated", { pickSpecial("notMigrated") }, { Text("Not migrated ($notMigratedCount)") })
        if (docsLateCount > 0) FilterChip(special.value == "docs", { pickSpecial("docs") }, { Text("Documents late ($docsLateCount)") })
    }
}

/** Shown when no card matches: no enquiries at all, or none for the filters. */
@Composable
internal fun EnquiriesEmpty(rows: State<List<EnquiryRow>>) {
    Text(
        if (rows.value.isEmpty()) "No enquiries yet. Add one with New enquiry." else "No enquiries match the filters.",
        modifier = Modifier.padding(24.dp),
        color = MaterialTheme.colorScheme.outline,
    )
}
