/*
 * Renders each leave request as a card in a lazy list, showing the staff name, the date range with
 * a day count, the leave type, an optional reason and the decision status. Admins see actions that
 * depend on the status. Approved leave that has not ended links to the helper screen by route.
 * Pending leave gets Approve and Reject buttons, which launch coroutines on the supplied scope and
 * pass the request, the deciding user name and repositories from the app object to
 * OfficeLogic.decideLeaveAuto. The context is used only for the Toast shown after approving
 * medical leave.
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveStatus
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.OfficeLogic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As an extension on LazyListScope, this must be called inside a lazy list's content block. It
 * emits one card per request in list order, and an empty list emits nothing.
 */
internal fun LazyListScope.leaveRequestCards(
    leaveRequests: List<LeaveRequestEntity>,
    isAdmin: Boolean,
    navController: NavController,
    scope: CoroutineScope,
    app: SollelorApp,
    userName: String,
    context: Context
) {
    items(leaveRequests) { l ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(l.staffName, fontWeight = FontWeight.SemiBold)
                // The count is the size of what leaveDates returns for the stored from and to
                // dates, with an empty set as the third argument, and it is shown as working days.
                val days = OfficeLogic.leaveDates(l.fromDate, l.toDate, emptySet()).size
                // Only "ML" and "OTHER" get their own labels, so any other leaveType value,
                // including an unexpected one, is shown as Casual.
                Text(
                    "${FlexibleDate.toDisplay(l.fromDate)} to ${FlexibleDate.toDisplay(l.toDate)} · $days working day(s) · " +
                            when (l.leaveType) {
                                "ML" -> "Medical"
                                "OTHER" -> "Other"
                                else -> "Casual"
                            },
                    style = MaterialTheme.typography.bodySmall
                )
                // A blank or whitespace-only reason adds no line.
                if (l.reason.isNotBlank()) Text(l.reason, style = MaterialTheme.typography.bodySmall)
                // For example, status APPROVED with decidedBy "Rao" and an empty requestedBy shows
                // the approved label plus " by Rao". The colour is error for rejected or
                // cancelled, primary for approved, and tertiary for anything else, such as
                // PENDING.
                Text(
                    LeaveStatus.label(l.status) + (if (l.decidedBy.isNotBlank()) " by ${l.decidedBy}" else "") +
                            (if (l.requestedBy.isNotBlank()) " · applied by ${l.requestedBy}" else ""),
                    color = when (l.status) {
                        "REJECTED", "CANCELLED" -> MaterialTheme.colorScheme.error
                        "APPROVED" -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.tertiary
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                // Approved leave that has not ended yet can still be handed to the helper screen, which is
                // the leave requests route itself
                if (isAdmin && l.status == "APPROVED" && l.toDate >= todayIso()) {
                    // launchSingleTop stops repeated taps from stacking copies of the helper
                    // screen when it is already on top.
                    TextButton(onClick = {
                        navController.navigate("leave_requests") { launchSingleTop = true }
                    }) { Text("Approve Leave (helper)") }
                }
                // Buttons show only while the request is PENDING, so they disappear once the list
                // is recomposed with the decided status.
                if (isAdmin && l.status == "PENDING") {
                    Row {
                        TextButton(onClick = {
                            scope.launch {
                                // All arguments, including getAllUsers, scheduleLeaveMessage(l)
                                // and clearScheduledLeaveMessage(l.id), are evaluated inside the
                                // coroutine before decideLeaveAuto runs.
                                OfficeLogic.decideLeaveAuto(
                                    l,
                                    "APPROVED",
                                    userName,
                                    db = app.officeRepository.asOfficeDb(),
                                    msgs = app.messageRepo,
                                    staff = app.userRepo.getAllUsers(),
                                    sched = app.officeRepository.scheduleLeaveMessage(l),
                                    clearSched = app.officeRepository.clearScheduledLeaveMessage(l.id)
                                )
                                if (l.leaveType == "ML") {
                                    // After the decision call returns, users are fetched again,
                                    // and only those whose doctorServices parse to a non-empty
                                    // list feed the summary.
                                    val docServices = app.userRepo.getAllUsers().filter { u -> DoctorTiming.parseServices(u.doctorServices).isNotEmpty() }
                                    android.widget.Toast.makeText(context, DoctorTiming.leaveHelperSummary(true, docServices), android.widget.Toast.LENGTH_LONG).show()
                                }
                            }
                        }) {
                            Text("Approve")
                        }
                        TextButton(onClick = {
                            scope.launch {
                                // Reject passes the same arguments as Approve except the
                                // "REJECTED" status, and it shows no Toast afterwards.
                                OfficeLogic.decideLeaveAuto(
                                    l,
                                    "REJECTED",
                                    userName,
                                    db = app.officeRepository.asOfficeDb(),
                                    msgs = app.messageRepo,
                                    staff = app.userRepo.getAllUsers(),
                                    sched = app.officeRepository.scheduleLeaveMessage(l),
                                    clearSched = app.officeRepository.clearScheduledLeaveMessage(l.id)
                                )
                            }
                        }) { Text("Reject") }
                    }
                }
            }
        }
    }
}
