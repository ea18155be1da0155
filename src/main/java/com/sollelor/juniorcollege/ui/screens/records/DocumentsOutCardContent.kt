/*
 * Renders the body of one card for a document loan, from the student (which may be null), the loan
 * record and its state. The top lines join the roll number and name, then the taken date, purpose,
 * the people involved and the return-by date, dropping blank parts so no separators are left
 * dangling. A returned loan ends with its return line. Any other loan ends with an Out or Overdue
 * tag, an optional WhatsApp button and a button that marks it returned. That button's action gets
 * the caller's `returning` state.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.DocumentsOut

/**
 * Body of one "Documents out" card.
 */
class DocumentsOutCardContent(
    private val student: StudentEntity?,
    private val loan: DocumentLoanEntity,
    private val state: DocumentsOut.State,
    private val context: Context,
    private val returning: MutableState<DocumentLoanEntity?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp)) {
            // Example: roll "12" with a name gives "12 · name". With a null student the roll
            // becomes empty and is filtered out, so only "(deleted student)" shows.
            Text(
                listOf(
                    student?.rollNo.orEmpty(),
                    student?.studentName ?: "(deleted student)",
                ).filter { it.isNotBlank() }.joinToString(" · "),
                fontWeight = FontWeight.SemiBold,
            )
            Text(loan.document, style = MaterialTheme.typography.bodyMedium)
            // The taken part is always present. Purpose, the takenBy/givenBy pair and the
            // return-by part disappear when blank, so a loan with only a date shows just "taken
            // …".
            Text(
                listOf(
                    "taken ${displayDate(loan.takenDate)}",
                    loan.purpose,
                    listOf(
                        loan.takenBy,
                        loan.givenBy,
                    ).filter { it.isNotBlank() }.joinToString(" / "),
                    if (loan.expectedReturn.isNotBlank()) {
                        "return by ${displayDate(loan.expectedReturn)}"
                    } else {
                        ""
                    },
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only RETURNED gets the plain return line, and `returnedTo` is appended only when
            // non-blank. Every other state gets the action row.
            if (state == DocumentsOut.State.RETURNED) {
                Text(
                    "Returned ${displayDate(loan.returnedDate)}" +
                        if (loan.returnedTo.isNotBlank()) " · ${loan.returnedTo}" else "",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The tag uses the error colour for both states, and only Overdue is made
                    // bold.
                    Text(
                        if (state == DocumentsOut.State.OVERDUE) "Overdue" else "Out",
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = if (state == DocumentsOut.State.OVERDUE) {
                            FontWeight.Bold
                        } else {
                            FontWeight.Normal
                        },
                    )
                    // The weighted spacer takes the free width, pushing both buttons to the right
                    // end of the row.
                    Spacer(Modifier.weight(1f))
                    // Contact number: the WhatsApp number, or the first mobile number when that is blank.
                    val guardianPhone = student?.whatsappNo?.ifBlank { student.mobileNo1 }
                        .orEmpty()
                    // The null check also smart-casts `student` to non-null for the action's
                    // constructor. Without a phone number, no WhatsApp button is drawn.
                    if (guardianPhone.isNotBlank() && student != null) {
                        TextButton(
                            onClick = whatsAppReminderClick(
                                context = context,
                                guardianPhone = guardianPhone,
                                student = student,
                                loan = loan,
                            ),
                        ) {
                            whatsAppLabel()
                        }
                    }
                    // Keyed on `loan`, so the same action object survives recompositions and is
                    // rebuilt only when the loan changes.
                    val markReturned = remember(loan) {
                        markReturnedClick(loan = loan, returning = returning)
                    }
                    Button(onClick = markReturned) { markReturnedLabel() }
                }
            }
        }
    }
}
