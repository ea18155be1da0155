/*
 * Compose pieces for handing out staff logins and guiding new members. A pending password-reset
 * request moves through a card and its dialog: confirming resets the password through authService,
 * makes the user choose a new password, marks the request RESOLVED, and then passes a LoginSlip to
 * LoginSlipsDialog. That dialog sends the text built by loginMessage over WhatsApp, SMS or the
 * share sheet. The getting-started checklist reads the user, lessons and the audit log, and keeps
 * per-username flags in the private preferences file from gsPrefs, so steps once done and the Hide
 * choice last across restarts.
 */
package com.sollelor.juniorcollege.ui.components

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.DeleteRequestEntity
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.ui.theme.StatusColors
import com.sollelor.juniorcollege.util.College
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.PasswordRules
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lists the PENDING password reset requests, each with "Dismiss" and "Set a new password". */
@Composable
fun PasswordResetRequestsCard(requests: List<DeleteRequestEntity>) {
    // Only rows with tableName "password_reset", status "PENDING" and not soft-deleted are kept.
    // These requests reuse the delete-request entity, and rowId is used throughout as the target's
    // username.
    val pending = requests.filter { it.tableName == "password_reset" && it.status == "PENDING" && !it.isDeleted }
    // With nothing pending, the composable returns here and draws nothing at all, not even the
    // trailing spacer or the dialogs below.
    if (pending.isEmpty()) return
    val context = LocalContext.current
    // The repositories, session manager and auth service all come from the application object,
    // which is assumed to be a SollelorApp.
    val app = context.applicationContext as SollelorApp
    // Work launched from the buttons runs in this composition-bound scope, so it is cancelled if
    // the card leaves composition.
    val scope = rememberCoroutineScope()
    // The request the reset dialog is open for.
    val resetFor = remember { mutableStateOf<DeleteRequestEntity?>(null) }
    // The login to show after a reset, with its send buttons.
    val slip = remember { mutableStateOf<LoginSlip?>(null) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Password reset requests (${pending.size})", fontWeight = FontWeight.Bold)
            pending.forEach { r ->
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                Text("@${r.rowId} forgot their password", fontWeight = FontWeight.SemiBold)
                // requestedAt is read as epoch milliseconds and shown as day, short month and
                // 12-hour time. The reason is appended after a dash only when it is not blank.
                Text(
                    SimpleDateFormat("dd-MMM h:mm a", Locale.US).format(Date(r.requestedAt)) +
                        if (r.reason.isNotBlank()) " — ${r.reason}" else "",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = {
                        scope.launch {
                            // The reviewer is the first value of the logged-in-user flow, or an
                            // empty string when that value is null.
                            val by = app.sessionManager.loggedInUserName.first().orEmpty()
                            // Dismissing only records the review as DISMISSED and changes no
                            // password; the row leaves the list once its status is no longer
                            // PENDING.
                            app.officeRepository.reviewDeleteRequest(r.uid, "DISMISSED", by)
                        }
                    }) { Text("Dismiss") }
                    // This only records which request the dialog is for; the dialog block below
                    // appears whenever resetFor is non-null.
                    TextButton(onClick = { resetFor.value = r }) { Text("Set a new password") }
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))

    resetFor.value?.let { r ->
        val pwd = remember(r.uid) { mutableStateOf(PasswordRules.temporary()) }
        val busy = remember(r.uid) { mutableStateOf(false) }
        // Confirm stays disabled while a reset is running or while PasswordRules.problem returns a
        // message for this password and username.
        AlertDialog(
            onDismissRequest = { resetFor.value = null },
            confirmButton = {
                TextButton(enabled = !busy.value && PasswordRules.problem(pwd.value, r.rowId) == null, onClick = {
                    busy.value = true
                    scope.launch {
                      // The steps run in order: find the login, reset the password, force a change
                      // at next sign-in, then resolve the request. A failure at any step leaves
                      // the request PENDING, so it can be retried.
                      try {
                        val resetBy = app.sessionManager.loggedInUserName.first().orEmpty()
                        val user = app.officeRepository.getUserByUsername(r.rowId)
                        // When there is no login for the username, the code shows a toast and
                        // stops before changing anything. The dialog stays open, and the finally
                        // block still clears busy.
                        if (user == null) {
                            Toast.makeText(context, "Couldn't find the login for @${r.rowId}", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        // The request uid, the username, the password typed in the dialog and the
                        // resetter's name all go to the auth service.
                        app.authService.resetOtherUserPassword(r.uid, r.rowId, pwd.value, resetBy)
                        // The copy keeps every other field of the user and only sets
                        // mustChangePassword, so the temporary password has to be replaced.
                        app.officeRepository.upsertUser(user.copy(mustChangePassword = true))
                        // Resolving comes last, so the request is closed only after the password
                        // and the flag have both been saved.
                        app.officeRepository.reviewDeleteRequest(r.uid, "RESOLVED", resetBy)
                        // Show the new login once so it can be sent to their phone.
                        slip.value = LoginSlip(user.fullName, r.rowId, pwd.value, phone = user.phone)
                        // Closing the dialog after filling slip hands the screen over to the login
                        // dialog drawn at the bottom of this composable.
                        resetFor.value = null
                        Toast.makeText(
                            context,
                            "Done — now send @${r.rowId} the new temporary password",
                            Toast.LENGTH_LONG,
                        ).show()
                      } catch (e: Throwable) {
                          // Any exception from the lookup or the reset ends up here; its message
                          // is shown, or "try again" when it has none.
                          Toast.makeText(context, "Couldn't reset the password — ${e.message ?: "try again"}", Toast.LENGTH_LONG).show()
                      } finally {
                          busy.value = false   // never leave the dialog disabled
                      }
                    }
                }) { Text("Set password") }
            },
            dismissButton = { TextButton(onClick = { resetFor.value = null }) { Text("Cancel") } },
            title = { Text("New password for @${r.rowId}") },
            text = {
                Column {
                    // The field reports the same PasswordRules.problem text that gates the confirm
                    // button, and shows a reminder note when there is no problem.
                    OutlinedTextField(
                        value = pwd.value,
                        onValueChange = { pwd.value = it },
                        label = { Text("New password") },
                        singleLine = true,
                        isError = PasswordRules.problem(pwd.value, r.rowId) != null,
                        supportingText = {
                            Text(PasswordRules.problem(pwd.value, r.rowId) ?: "They'll set their own password after this one")
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    // A single slip gives the one-person title and no share button; Done clears slip and closes
    // the dialog.
    slip.value?.let { s -> LoginSlipsDialog(listOf(s)) { slip.value = null } }
}

/** The plain-text login message sent to a staff member. */
fun loginMessage(s: LoginSlip): String = buildString {
    // Each line ends with a newline, and blank lines set the credentials apart from the links.
    // College.APP_LINK is inserted exactly as it is.
    append("Northfield ERP login for ${s.name}\n")
    append("Username: ${s.username}\n")
    append("Temporary password: ${s.password}\n\n")
    append("Northfield Staff (any phone — your classes, attendance, lesson log, profile): https://staff-portal.example/staff/app/?college=plustwo\n")
    append("Phone app: ").append(College.APP_LINK).append("\n")
    append("Website: https://school-portal.example/#/login\n\n")
    // The last line has no trailing newline, so joining messages with "\n\n" leaves exactly one
    // blank line between people.
    append("You'll choose your own password the first time you sign in.")
}

/** Lists each login with one-tap send buttons. With more than one slip, a share button sends the whole list. */
@Composable
fun LoginSlipsDialog(slips: List<LoginSlip>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The share-list button appears only with two or more slips.
    val many = slips.size > 1
    // onDismissRequest does nothing, so only the Done button, through onDismiss, can close the
    // dialog.
    AlertDialog(
        // A tap outside must not wipe the passwords.
        onDismissRequest = {},
        dismissButton = if (many) {
            {
                // All messages are joined into one plain-text ACTION_SEND inside a chooser.
                // runCatching drops the exception startActivity throws when nothing can handle the
                // intent.
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, slips.joinToString("\n\n") { loginMessage(it) })
                    runCatching { context.startActivity(Intent.createChooser(send, null)) }
                }) { Text("Share list") }
            }
        } else {
            // With a single slip there is no dismiss button, and Done is the only action.
            null
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text(if (slips.size == 1) "Send the login" else "Send the logins (${slips.size})") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Send each person their username and temporary password now — the password can't be seen again later (you can always reset it).",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                slips.forEach { s ->
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    Text(s.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Username: ${s.username}   Password: ${s.password}",
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // WhatsApp only when there's a number to send to.
                        if (ContactActions.whatsAppNumber(s.phone) != null) {
                            TextButton(onClick = {
                                val number = ContactActions.whatsAppNumber(s.phone)
                                val uri = Uri.parse("whatsapp://send?phone=$number&text=" + Uri.encode(loginMessage(s)))
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                            }) { Text("WhatsApp ${s.name}") }
                        } else {
                            Text("No phone number in the Staff Directory", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.weight(1f))
                        // SMS is always offered. With no phone number the smsto: address is empty,
                        // so the messaging app opens with only the body filled in.
                        TextButton(onClick = {
                            val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${s.phone ?: ""}"))
                                .putExtra("sms_body", loginMessage(s))
                            runCatching { context.startActivity(sms) }
                        }) { Text("Send SMS") }
                    }
                }
            }
        },
    )
}

// ─── Getting started — a new member's onboarding checklist ────────────────────
// Shown until every step is done or the user hides it. Steps once seen done are remembered on the device per
// username, so they stay done.
@Composable
fun GettingStartedCard(
    user: UserEntity?,
    me: StaffEntity?,
    checkInOn: Boolean,
    checkedInToday: Boolean,
    onOpen: (String) -> Unit,
) {
    // Without a user, no checklist is drawn.
    val user = user ?: return
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val prefs = remember { gsPrefs(context) }
    // Every preference key begins with the lowercased username, so "Staff1" uses keys such as
    // "staff1:hidden" and "staff1:lesson".
    val uname = user.username.lowercase()
    // The hidden flag is read once per username; the Hide button writes it and sets this state.
    val hidden = remember(uname) { mutableStateOf(prefs.getBoolean("$uname:hidden", false)) }
    if (hidden.value) return

    // The flow starts with an empty list, so the lesson step reads as not done until lessons
    // arrive, unless its stored flag is already set.
    val lessons by app.officeRepository.observeLessons().collectAsState(initial = emptyList())

    // "Marked attendance" is looked up in the audit log in the background so it never blocks the card.
    val markedAttendance = remember(uname) { mutableStateOf(prefs.getBoolean("$uname:attendance", false)) }
    // This runs once per username and only when the stored flag is false. It counts audit entries
    // by the user's full name with the action pattern "Attendance%", and any error counts as
    // false. A true result is stored later by sticky.
    LaunchedEffect(uname) {
        if (!markedAttendance.value) {
            markedAttendance.value = runCatching {
                app.database.auditLogDao().countBy(user.fullName, "Attendance%") > 0
            }.getOrDefault(false)
        }
    }

    // A null route means the step has no screen to open and its line is not tappable.
    data class Step(val label: String, val done: Boolean, val route: String?)

    // A step seen done once is stored and stays done.
    fun sticky(prefs: SharedPreferences, key: String, item: String, now: Boolean): Boolean {
        /**
         * The flag is written only the first time the step is seen done. For example, if
         * checkedInToday is true one day, "staff1:checkin" is stored, and the step still returns
         * true the next day when checkedInToday is false.
         */
        if (now && !prefs.getBoolean("$key:$item", false)) prefs.edit().putBoolean("$key:$item", true).apply()
        return now || prefs.getBoolean("$key:$item", false)
    }

    val steps = buildList {
        // This step counts as done once the user no longer has to change their password.
        add(Step("Choose your own password", sticky(prefs, uname, "password", !user.mustChangePassword), Routes.changePassword(false)))
        // Check-in only applies to a linked staff record with check-in turned on.
        if (me != null && checkInOn) {
            add(Step("Check in when you reach college (the card above)", sticky(prefs, uname, "checkin", checkedInToday), null))
        }
        add(Step("Mark attendance for one of your classes", sticky(prefs, uname, "attendance", markedAttendance.value), "attendance_mark"))
        if (me != null) {
            // A lesson log counts if it's linked to their staff record or they wrote it.
            val done = lessons.any { !it.isDeleted && (it.staffId == me.id || it.createdBy.equals(user.fullName, true)) }
            add(Step("Write the lesson log after a period", sticky(prefs, uname, "lesson", done), "lesson_log"))
        }
    }
    val allDone = steps.all { it.done }
    // A finished checklist retires the card.
    if (allDone) return

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The header counts steps done out of steps shown, for example 2/4 when the staff
                // record is linked and check-in is on.
                Text("Getting started (${steps.count { it.done }}/${steps.size})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Writing the preference keeps the card hidden on later launches, and setting the
                // state hides it right away.
                TextButton(onClick = {
                    prefs.edit().putBoolean("$uname:hidden", true).apply()
                    hidden.value = true
                }) { Text("Hide") }
            }
            steps.forEach { st ->
                val mark = if (st.done) "✓ " else "○ "
                // Only unfinished steps that have a route respond to taps; done steps and the
                // check-in step never navigate.
                val tap = if (!st.done && st.route != null) {
                    Modifier.clickable { onOpen(st.route) }
                } else {
                    Modifier
                }
                Text(
                    mark + st.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .then(tap),
                    color = if (st.done) StatusColors.good else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Without a staff record, only the password and attendance steps are listed, and this
            // note explains why.
            if (me == null) {
                Text(
                    "Your login isn't linked to your staff record yet, so My day and check-in don't show. Ask the administrator (Staff Directory → Login username).",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("Help & About has a guide to everything.", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
    }
    // The spacer is drawn only when the card is shown, since every early return comes before it.
    Spacer(Modifier.height(12.dp))
}

/**
 * The application context keeps the preferences apart from any one activity. One file holds every
 * user's flags, kept apart by the username prefix.
 */
fun gsPrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("sollelor_getting_started", Context.MODE_PRIVATE)
