/*
 * Click callback that opens WhatsApp to the given phone with a reminder that names the student,
 * the document and the date it was taken.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.ContactActions

private class WhatsAppReminderAction(
    private val context: Context,
    private val phone: String,
    private val student: StudentEntity,
    private val loan: DocumentLoanEntity
) : () -> Unit {
    override fun invoke() {
        // A blank purpose or a blank expected return drops its clause entirely. For example, with
        // no purpose but a return date the text reads "…on <taken> to bring back by <return>.
        // Please return…"; both dates pass through displayDate.
        ContactActions.openWhatsApp(
            context, phone,
            "Namaste, this is Sunrise Academy. " +
                "${student.studentName} took the original ${loan.document} from the " +
                "college on ${displayDate(loan.takenDate)}" +
                (if (loan.purpose.isNotBlank()) " (${loan.purpose})" else "") +
                (if (loan.expectedReturn.isNotBlank())
                    " to bring back by ${displayDate(loan.expectedReturn)}" else ""
                ) + ". Please return it to the office at the earliest."
        )
    }
}

/** The click that reminds the parent on [guardianPhone] to bring [loan] back. */
internal fun whatsAppReminderClick(
    context: Context,
    guardianPhone: String,
    student: StudentEntity,
    loan: DocumentLoanEntity,
): () -> Unit = WhatsAppReminderAction(context, guardianPhone, student, loan)
