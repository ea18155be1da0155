/*
 * Sends a parent a scholarship reminder by WhatsApp or SMS and, once either send call reports
 * success, records the reminder in the background; if neither does, it only shows a toast.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.util.ContactActions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a () -> Unit it can be passed where a plain callback is expected.
 */
private class ScholarshipMessageAction(
    private val r: ScholarshipRow,
    private val context: Context,
    private val scope: CoroutineScope,
    private val session: MutableState<String>,
    private val app: SollelorApp,
    private val userName: String,
) : () -> Unit {
    override fun invoke() {
        // Prefer the WhatsApp number, else the first mobile number.
        val phone = r.student.whatsappNo.ifBlank { r.student.mobileNo1 }
        // The session is read on each call, so the message uses its current value.
        val msg = "Dear Parent, please apply for ${r.student.studentName}'s scholarship for the " +
            "${session.value} session on the State Scholarship Portal as soon as " +
            "possible, and give the application acknowledgement to the college office. — " +
            "Example Academy"
        // Try WhatsApp first, then fall back to SMS.
        val sent = ContactActions.openWhatsApp(context, phone, msg) ||
            ContactActions.sendSms(context, phone, msg)
        if (sent)
            // The notice runs in the given scope, so the click returns at once.
            scope.launch { app.notifyScholarshipApplied(r, userName) }
        else Toast.makeText(context, "No valid contact number", Toast.LENGTH_SHORT).show()
    }
}

/** The reminder to the parent of [r], as the click of the Scholarships screen's Remind button. */
internal fun scholarshipReminder(
    r: ScholarshipRow,
    context: Context,
    scope: CoroutineScope,
    session: MutableState<String>,
    app: SollelorApp,
    userName: String,
): () -> Unit = ScholarshipMessageAction(r, context, scope, session, app, userName)
