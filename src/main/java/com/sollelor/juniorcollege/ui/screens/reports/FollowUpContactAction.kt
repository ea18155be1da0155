/*
 * Builds a click handler that messages a follow-up row's phone number with the student's name and
 * roll number.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import com.sollelor.juniorcollege.util.ContactActions

// Tries WhatsApp first, then falls back to SMS
fun FollowUpContactAction(row: FollowUpRow, context: Context): () -> Unit {
    return {
        val msg = "Dear Parent, following up regarding ${row.name} (Roll ${row.rollNo}) " +
                "at Northfield Academy. Thank you."
        // The toast shows only if both calls return false; && skips SMS once WhatsApp succeeds.
        if (!ContactActions.openWhatsApp(context, row.phone, msg) &&
            !ContactActions.sendSms(context, row.phone, msg)
        ) context.toast("No valid contact number")
    }
}
