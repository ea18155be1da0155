/*
 * Builds a parent message about a student's run of absences and opens it in WhatsApp, falling back
 * to SMS. Only if one of them opens is the follow-up recorded for today in the background;
 * otherwise a toast is shown.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.screens.office.toast
import com.sollelor.juniorcollege.util.ContactActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit, so an instance can be passed wherever a no-argument callback is expected.
 */
internal class AbsenteeMessageAction(
    private val r: AbsenteeRow,
    private val context: Context,
    private val scope: CoroutineScope,
    private val app: SollelorApp,
    private val userName: String,
) : () -> Unit {
    override fun invoke() {
        val msg = "Dear Parent, ${r.name} (Roll ${r.rollNo}) has been absent from " +
            "Maplewood Academy for ${r.days} days in a row. " +
            "Kindly let us know the reason and send the student to college. Thank you."
        // Falls back to SMS when WhatsApp can't be opened
        val opened = ContactActions.openWhatsApp(context, r.phone, msg) ||
            ContactActions.sendSms(context, r.phone, msg)
        // This records that a messaging app opened, not that the message was actually sent.
        if (opened) {
            scope.launch {
                // The record is keyed by today's ISO date, the student id and the acting user.
                app.inflow.followUpDone(ContactActions.todayIso(), r.student.id, userName)
            }
        } else {
            toast(context, "No valid contact number")
        }
    }
}
