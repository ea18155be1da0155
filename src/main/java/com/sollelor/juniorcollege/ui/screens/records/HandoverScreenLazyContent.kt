/*
 * Builds the handover screen's lazy list as a function object that receives a LazyListScope. The
 * MutableState fields are shared with the header, whose controls can write filter values back
 * through them. Tapping a card writes that student into editing. Each card shows the student's
 * name, a summary line, and one line per handover document coloured by its kind.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.util.Handover

// LazyColumn content of the handover screen: filter header, one card per shown student, footer.
internal class HandoverScreenLazyContent(
    private val shown: List<StudentEntity>,
    private val batchOptions: List<*>,
    private val left: List<StudentEntity>,
    private val batchId: MutableState<Long?>,
    private val everyone: MutableState<Boolean>,
    private val status: MutableState<StudentStatus?>,
    private val pendingOnly: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val tenthIn: Set<*>,
    private val byStudent: Map<*, *>,
    private val loansBy: Map<*, *>,
    private val giveMany: MutableState<Boolean>,
    private val editing: MutableState<StudentEntity?>,
) : (LazyListScope) -> Unit {
    /**
     * Items appear in the order they are added here, so the header always comes before the cards
     * and the footer always comes after them.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // The header receives the state holders themselves rather than their values, so it can
        // both read and change the filters.
        lazyColumn.item(key = null, contentType = null, content = { 
            HandoverHeader(batchOptions = batchOptions, shown = shown, left = left, batchId = batchId, everyone = everyone, status = status, pendingOnly = pendingOnly, query = query, tenthIn = tenthIn, byStudent = byStudent, loansBy = loansBy, giveMany = giveMany)
        })
        // Each card is keyed by handoverKey, so keys must be unique across shown. The summary line
        // drops blank parts: roll "12" with no status label and a blank barcode gives just "12".
        // remember(s) keeps one click lambda per student.
        lazyColumn.items(count = shown.size, key = { index -> handoverKey(value = shown[index]) }, contentType = { null }, itemContent = { index -> val s = shown[index]
            val onClick = remember(s) { { editing.value = s } }
            Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), content = { 
                Column(modifier = Modifier.padding(all = 12.dp), content = {
                    Text(text = s.studentName, fontWeight = FontWeight.SemiBold)
                    val statusLabel = STATUS_LABEL[s.status] ?: ""
                    val clc = s.barcodeNumber.takeIf { it.isNotBlank() }?.let { "CLC No. $it" }
                    val summary = listOf(s.rollNo, statusLabel, clc ?: "").filter { it.isNotBlank() }.joinToString(separator = " \u00b7 ")
                    Text(text = summary, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                    tenthIn.handoverStates(byStudent = byStudent, loansBy = loansBy, s = s).forEachIndexed { i, state ->
                        val line = "${Handover.DOCS[i].short}: ${Handover.text(state)}"
                        // Colour reflects where the document currently is.
                        val colour: Color = when (state.kind) {
                            Handover.Kind.PENDING -> MaterialTheme.colorScheme.error
                            // This is a fixed ARGB colour, so unlike the other branches it does
                            // not follow the MaterialTheme colour scheme.
                            Handover.Kind.WITH_STUDENT -> Color(0xFFB45309)
                            // NA uses the same outline colour as the summary line, and any other
                            // kind uses onSurface.
                            Handover.Kind.NA -> MaterialTheme.colorScheme.outline
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        // Labels are taken from Handover.DOCS by position, so the i-th state from
                        // handoverStates must belong to DOCS[i].
                        Text(line, color = colour, style = MaterialTheme.typography.bodySmall)
                    }
                })
            })
        })
        // The footer, like the header, has no key and no content type.
        lazyColumn.item(key = null, contentType = null, content = { footer() })
    }
    
}
