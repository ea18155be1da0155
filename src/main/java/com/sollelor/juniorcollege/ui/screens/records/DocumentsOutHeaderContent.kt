/*
 * Draws the heading of a list of document loans: a short note, a summary card, filter chips, a
 * search field, an add button and, when nothing matches, an empty message. The chips, search field
 * and button only write to caller-owned MutableState values (show, query, adding). The filtered
 * list `shown` arrives already computed, so the empty message reflects whatever filtering produced
 * it.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

/**
 * Holds precomputed inputs: `out` and `overdue` feed only the summary card, `shown` only decides
 * whether the empty message appears, and `loans` picks which empty message.
 */
private class DocumentsOutHeaderContent(
    private val shown: List<DocumentLoanEntity>,
    private val out: List<DocumentLoanEntity>,
    private val overdue: Int,
    private val show: MutableState<String>,
    private val query: MutableState<String>,
    private val adding: MutableState<Boolean>,
    private val loans: State<List<DocumentLoanEntity>>
) {
    /**
     * As an extension on LazyItemScope, it is emitted as one item inside a lazy list; the body
     * uses no member of that scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
                "Originals the college holds (10th certificate, migration, school leaving, conduct) taken by a student for a while — Aadhaar update, scholarship… Mark each one returned when it comes back; every time is kept. The slip to sign is on the web ERP.",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.height(8.dp))
            Card(Modifier.fillMaxWidth()) { DocumentsOutSummary(out, overdue) }

            // Filter chips: key is the filter value, second is the chip label
            Row(
                Modifier.horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The empty key stands for All; a chip is selected only when show.value equals its
                // key exactly, so any other value leaves every chip unselected.
                listOf("out" to "Out now", "overdue" to "Overdue", "returned" to "Returned", "" to "All")
                    .forEach { (k, l) ->
                        FilterChip(selected = show.value == k, onClick = { show.value = k }, label = { Text(l) })
                    }
            }
            // Every keystroke replaces query.value with the whole new text.
            OutlinedTextField(
                query.value, { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { DocumentsOutSearchLabel() },
                singleLine = true
            )
            Spacer(Modifier.height(6.dp))
            // This sets adding to true and nothing here ever sets it back.
            Button(onClick = { adding.value = true }) { AddDocumentLabel() }
            // There are two empty cases: no loans exist at all, or filters and search hide them
            // all. For example, three loans all returned with the "out" chip selected gives an
            // empty `shown` but non-empty loans, so the text is "Nothing here."
            if (shown.isEmpty())
                Text(
                    if (loans.value.isEmpty()) "No document taken out yet." else "Nothing here.",
                    modifier = Modifier.padding(top = 12.dp)
                )
    }
}

/** The header of the documents-out list, as one lazy-list item. */
@Composable
internal fun LazyItemScope.documentsOutHeader(
    shown: List<DocumentLoanEntity>,
    out: List<DocumentLoanEntity>,
    overdue: Int,
    show: MutableState<String>,
    query: MutableState<String>,
    adding: MutableState<Boolean>,
    loans: State<List<DocumentLoanEntity>>,
) = with(DocumentsOutHeaderContent(shown, out, overdue, show, query, adding, loans)) { Content() }
