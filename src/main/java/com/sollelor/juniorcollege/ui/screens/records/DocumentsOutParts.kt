/*
 * Small pieces of the documents-out list that its header, row and card classes call: the summary
 * card, the row key, the list's footer, a card body built from DocumentsOutCardContent, and the
 * labels of its buttons and search field.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.DocumentsOut

/** Summary card body: how many originals are out now, and how many of them are overdue. */
@Composable
internal fun DocumentsOutSummary(out: List<DocumentLoanEntity>, overdue: Int) {
    Column(Modifier.padding(12.dp)) {
        Text("${out.size} original(s) out now", fontWeight = FontWeight.SemiBold)
        Text("$overdue overdue", color = if (overdue > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline)
    }
}

/** Key of a loan's row in the list: its uid. */
internal fun documentsOutKey(loan: DocumentLoanEntity): Any = loan.uid

/** Room below the last card. */
@Composable
internal fun documentsOutFooter() = Spacer(Modifier.height(72.dp))

/** The body of a loan's card, drawn by [DocumentsOutCardContent]. */
internal fun loanCardContent(
    student: StudentEntity?,
    loan: DocumentLoanEntity,
    state: DocumentsOut.State,
    context: Context,
    returning: MutableState<DocumentLoanEntity?>,
): @Composable ColumnScope.() -> Unit = {
    with(DocumentsOutCardContent(student, loan, state, context, returning)) { Content() }
}

/** Label of the WhatsApp reminder button. */
@Composable
internal fun whatsAppLabel() = Text("WhatsApp")

/** Label of the button that marks a loan returned. */
@Composable
internal fun markReturnedLabel() = Text("Returned")

/** Label of the search field. */
@Composable
internal fun DocumentsOutSearchLabel() = Text("Search — student, document, purpose")

/** Label of the add button. */
@Composable
internal fun AddDocumentLabel() = Text("Record an original taken out")
