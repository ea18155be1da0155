/*
 * Pieces the handover list's header, card and batch-save code call: each document's state for a
 * student from the maps the screen keeps, the row key, the footer, the summary card and the
 * filter callbacks and labels of the header.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.util.Handover

/**
 * The state of each handover document of [s], in [Handover.DOCS] order. The receiver holds the ids
 * of students whose 10th the college holds; [byStudent] maps a student id to their handover row and
 * [loansBy] to their loans (a list, or one loan).
 */
internal fun Set<*>.handoverStates(byStudent: Map<*, *>, loansBy: Map<*, *>, s: StudentEntity): List<Handover.State> {
    val row = byStudent.entries.firstOrNull { it.key == s.id }?.value as? HandoverEntity
    val loans = when (val l = loansBy.entries.firstOrNull { it.key == s.id }?.value) {
        is List<*> -> l.filterIsInstance<DocumentLoanEntity>()
        is DocumentLoanEntity -> listOf(l)
        else -> emptyList()
    }
    val tenthIn = any { it == s.id }
    return Handover.DOCS.map { Handover.state(s, tenthIn, row, it.key, loans) }
}

/** The same as [Set.handoverStates] with the 10th set passed first. */
@JvmName("handoverStatesOf")
internal fun handoverStates(tenthIn: Set<*>, byStudent: Map<*, *>, loansBy: Map<*, *>, s: StudentEntity): List<Handover.State> =
    tenthIn.handoverStates(byStudent, loansBy, s)

/** Key of a student's card in the list: the student id. */
internal fun handoverKey(value: StudentEntity): Any = value.id

/** Room below the last card. */
@Composable
internal fun footer() = Spacer(Modifier.height(72.dp))

/** Summary of the students listed: how many, and how many still miss a document. */
@Composable
internal fun HandoverCardContent(
    shown: List<StudentEntity>,
    tenthIn: Set<Long>,
    byStudent: Map<Long?, HandoverEntity?>,
    loansBy: Map<Long?, List<DocumentLoanEntity>>,
) {
    val missing = shown.count { s ->
        tenthIn.handoverStates(byStudent, loansBy, s).any { it.kind == Handover.Kind.PENDING || it.kind == Handover.Kind.WITH_STUDENT }
    }
    Column(Modifier.padding(12.dp)) {
        Text("${shown.size} listed", fontWeight = FontWeight.SemiBold)
        Text("$missing still missing something", color = if (missing > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline)
    }
}

/** Writes a picked batch id into [batchId]; -1 stands for all batches. */
internal fun batchChanged(batchId: MutableState<Long?>): (Long) -> Unit = { batchId.value = it.takeIf { id -> id != -1L } }

/** Back to everyone due to return: no status, not everyone. */
internal fun selectAllStatuses(everyone: MutableState<Boolean>, status: MutableState<StudentStatus?>): () -> Unit =
    { everyone.value = false; status.value = null }

/** Only students of status [st]. */
internal fun selectStatus(st: StudentStatus, everyone: MutableState<Boolean>, status: MutableState<StudentStatus?>): () -> Unit =
    { everyone.value = false; status.value = st }

/** Only current students. */
internal fun selectActive(everyone: MutableState<Boolean>, status: MutableState<StudentStatus?>): () -> Unit =
    selectStatus(StudentStatus.ACTIVE, everyone, status)

/** Turns everyone mode on or off. */
internal fun toggleEveryone(everyone: MutableState<Boolean>): () -> Unit = { everyone.value = !everyone.value }

/** Turns "only those missing something" on or off. */
internal fun togglePendingOnly(pendingOnly: MutableState<Boolean>): () -> Unit = { pendingOnly.value = !pendingOnly.value }

/** Writes the typed search into [query]. */
internal fun queryChanged(query: MutableState<String>): (String) -> Unit = { query.value = it }

/** Opens the dialog that gives one document to everyone listed. */
internal fun toggleGiveMany(giveMany: MutableState<Boolean>): () -> Unit = { giveMany.value = !giveMany.value }

/** Label of a status chip. */
@Composable
internal fun statusChipLabel(st: StudentStatus) = Text(STATUS_LABEL[st] ?: st.name)

/** Label of the chip for everyone due to return. */
internal val allStatusesLabel: @Composable () -> Unit = { Text("Due to return") }

/** Label of the current-students chip. */
internal val activeLabel: @Composable () -> Unit = { Text(STATUS_LABEL[StudentStatus.ACTIVE].orEmpty()) }

/** Label of the everyone chip. */
internal val everyoneLabel: @Composable () -> Unit = { Text("Everyone") }

/** Label of the missing-something chip. */
internal val pendingOnlyLabel: @Composable () -> Unit = { Text("Missing something") }

/** Label of the search field. */
internal val queryLabel: @Composable () -> Unit = { Text("Name, roll no, admission no…") }

/** Label of the give-many button. */
internal val giveManyLabel: @Composable RowScope.() -> Unit = { Text("Give a document to everyone listed") }
