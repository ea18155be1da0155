/*
 * Renders the handover section: a note on which originals are returned, a batch dropdown, a row of
 * status filter chips, a search field, a card of matching students and a button that toggles
 * giveMany. All filter state lives in MutableState holders owned by the caller. This composable
 * reads them to mark selections and writes them only through its callbacks. The shown and left
 * lists arrive already computed and are never filtered here, so a filter change takes effect only
 * when new lists are passed in.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.util.Handover

/**
 * Every holder's value is read during composition, so a write through any chip, dropdown or field
 * callback triggers recomposition with the updated selection marks.
 */
@Composable
private fun HandoverItemContent(batchOptions: List<Long>, shown: List<StudentEntity>, left: List<StudentEntity>, batchId: MutableState<Long?>, everyone: MutableState<Boolean>, status: MutableState<StudentStatus?>, pendingOnly: MutableState<Boolean>, query: MutableState<String>, tenthIn: Set<Long>, byStudent: Map<Long?, HandoverEntity?>, loansBy: Map<Long?, List<DocumentLoanEntity>>, giveMany: MutableState<Boolean>) {
    Text(
        "Originals given to a student who leaves: 10th certificate (if handed in at admission), +2 board certificate, +2 mark sheet, migration and the college leaving certificate from SAMS (its number is the barcode number). The acknowledgement slip and Excel are on the web ERP.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.outline,
    )
    Spacer(Modifier.height(8.dp))
    // No batch selected is passed to the dropdown as -1.
    val selectedBatch = batchId.value ?: -1L
    // Without a key, remember builds this callback once and reuses it on every recomposition, so
    // it stays bound to the batchId holder passed on first composition.
    val onBatch = remember { batchChanged(batchId) }
    LabeledDropdown(
        label = "Batch",
        items = batchOptions,
        selectedId = selectedBatch,
        getId = batchOptionId,
        getLabel = batchOptionText,
        onSelect = onBatch,
        modifier = Modifier.fillMaxWidth(),
    )
    // Status filter chips.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The everyone flag overrides the status marks: while it is true no status chip shows
        // selected, even if status still holds a value; everyone=true with status=ACTIVE marks
        // only the Everyone chip.
        val allStatusesSelected = !(everyone.value) && status.value == null
        val onAllStatuses = remember { selectAllStatuses(everyone, status) }
        FilterChip(selected = allStatusesSelected, onClick = onAllStatuses, label = allStatusesLabel)
        for (st in Handover.STATUSES) {
            val selected = !(everyone.value) && status.value == st
            // Keying remember on st gives each chip in the loop its own cached callback, rebuilt
            // only if the status at that position changes.
            val onSelect = remember(st) { selectStatus(st, everyone, status) }
            FilterChip(selected = selected, onClick = onSelect, label = { statusChipLabel(st) })
        }
        val activeSelected = !(everyone.value) && status.value == StudentStatus.ACTIVE
        val onActive = remember { selectActive(everyone, status) }
        FilterChip(selected = activeSelected, onClick = onActive, label = activeLabel)
        val everyoneSelected = everyone.value
        val onEveryone = remember { toggleEveryone(everyone) }
        FilterChip(selected = everyoneSelected, onClick = onEveryone, label = everyoneLabel)
        // Pending only reads just its own flag, so it can show selected alongside any status chip
        // or Everyone.
        val pendingSelected = pendingOnly.value
        val onPending = remember { togglePendingOnly(pendingOnly) }
        FilterChip(selected = pendingSelected, onClick = onPending, label = pendingOnlyLabel)
    }
    val queryText = query.value
    val onQuery = remember { queryChanged(query) }
    OutlinedTextField(
        value = queryText,
        onValueChange = onQuery,
        label = queryLabel,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // Only the filtered shown list reaches the card; tenthIn, byStudent and loansBy are passed
    // through unchanged.
    Card(Modifier.fillMaxWidth()) {
            HandoverCardContent(shown, tenthIn, byStudent, loansBy)
    }
    Spacer(Modifier.height(6.dp))
    val onGiveMany = remember { toggleGiveMany(giveMany) }
    // Enabled only when shown has at least one student, so a filter matching nobody blocks
    // toggling giveMany.
    Button(onClick = onGiveMany, enabled = shown.isNotEmpty(), content = giveManyLabel)
    // This tests left rather than shown, so filters that match nobody keep the message hidden;
    // shown empty with five students in left displays nothing here.
    if (left.isEmpty()) Text("No students yet.", modifier = Modifier.padding(top = 12.dp))
}

/** Names of the batches offered, by id, for [batchOptionText]; [HandoverHeader] fills it. */
private val batchNames = mutableMapOf<Long, String>()

/** A batch option's id (the options are the ids themselves). */
internal val batchOptionId: (Long) -> Long = { it }

/** A batch option's name; -1 stands for all batches. */
internal val batchOptionText: (Long) -> String = { batchNames[it] ?: if (it == -1L) "All batches" else "Batch $it" }

/**
 * The handover list's header from the screen's own shapes: [batchOptions] are (id, name) pairs,
 * [tenthIn] the ids whose 10th the college holds, and the maps are keyed by student id.
 */
@Composable
internal fun HandoverHeader(
    batchOptions: List<*>,
    shown: List<StudentEntity>,
    left: List<StudentEntity>,
    batchId: MutableState<Long?>,
    everyone: MutableState<Boolean>,
    status: MutableState<StudentStatus?>,
    pendingOnly: MutableState<Boolean>,
    query: MutableState<String>,
    tenthIn: Set<*>,
    byStudent: Map<*, *>,
    loansBy: Map<*, *>,
    giveMany: MutableState<Boolean>,
) {
    val ids = batchOptions.mapNotNull { o ->
        when (o) {
            is Pair<*, *> -> (o.first as? Long)?.also { id -> (o.second as? String)?.let { batchNames[id] = it } }
            is Long -> o
            else -> null
        }
    }
    HandoverItemContent(
        ids, shown, left, batchId, everyone, status, pendingOnly, query,
        tenthIn.filterIsInstance<Long>().toSet(),
        byStudent.entries.associate { (k, v) -> (k as? Long) to (v as? HandoverEntity) },
        loansBy.entries.associate { (k, v) -> (k as? Long) to (v as? List<*>).orEmpty().filterIsInstance<DocumentLoanEntity>() },
        giveMany,
    )
}
