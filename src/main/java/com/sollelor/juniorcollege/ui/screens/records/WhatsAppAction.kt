/*
 * Works as a click handler that opens a WhatsApp chat with a greeting naming the student, through
 * ContactActions.openWhatsApp.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import com.sollelor.juniorcollege.ui.screens.office.toast
import com.sollelor.juniorcollege.util.ContactActions

internal class WhatsAppAction(
    private val context: Context,
    private val phone: String,
    private val row: AlumniRow,
) : () -> Unit {
    override fun invoke() {
        // openWhatsApp returns a Boolean, and a false result shows a toast instead of a chat.
        if (!ContactActions.openWhatsApp(
                context, phone,
                "Hello ${row.student.studentName}, greetings from Greenfield Academy! ",
            )
        ) toast(context, "No valid contact number")
    }
}
