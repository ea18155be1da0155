/*
 * Users: the app's logins. Pending password-reset requests come first (PasswordResetRequestsCard),
 * then every login with its role and state. An administrator adds a login (with a temporary
 * password the person must change at first sign-in), sets a new temporary password for one
 * (through app.authService), or disables and enables one; their own login cannot be disabled.
 * A new or reset password is shown once in LoginSlipsDialog, to send to the person.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.local.entity.UserRole
import com.sollelor.juniorcollege.data.repository.PasswordHash
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.LoginSlip
import com.sollelor.juniorcollege.ui.components.LoginSlipsDialog
import com.sollelor.juniorcollege.ui.components.PasswordResetRequestsCard
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.util.ActivityLog
import com.sollelor.juniorcollege.util.PasswordRules
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The app's logins, a drawer screen; [userId] is the signed-in user's id. */
@Composable
fun UserManagementScreen(navController: NavController, userName: String, onLogout: () -> Unit, userId: State<Long>) {
    // The application object is reached through the context; every repository, the session manager
    // and the auth service used below come from it.
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // The list is collected from a flow with an empty list first, so PasswordResetRequestsCard is
    // drawn at once and redrawn whenever the flow emits.
    val requests by remember { app.deleteRequestRepository.observeAll() }.collectAsState(initial = emptyList())
    // Bumped after every change, so the list is read again.
    var version by remember { mutableIntStateOf(0) }
    // The logins are read once per version value, not observed, so every write on this screen must
    // bump version to show up here.
    var users by remember { mutableStateOf<List<UserEntity>>(emptyList()) }
    // Keyed on version, so it runs on first composition and again after each successful add,
    // reset, disable or enable.
    LaunchedEffect(version) { users = app.userRepo.getAllUsers() }
    // These four values decide what is drawn over the list: adding shows the new-login form,
    // resetting holds the login whose password is being set, slip holds the one password to show,
    // and message holds an error line at the top of the list.
    var adding by remember { mutableStateOf(false) }
    var resetting by remember { mutableStateOf<UserEntity?>(null) }
    var slip by remember { mutableStateOf<LoginSlip?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    if (adding) {
        // setError reaches back into the open form, so a failure found only after the coroutine
        // starts, such as a taken username, shows in the form and leaves it open.
        NewUserDialog(onDismiss = { adding = false }) { name, username, phone, admin, pwd, setError ->
            scope.launch {
                // The username is checked before the write; on a match the form keeps its values
                // and nothing is saved.
                if (app.officeRepository.getUserByUsername(username) != null) { setError("@$username is already taken"); return@launch }
                // The role is ADMIN only when the Administrator box was ticked; the password is
                // stored only as PasswordHash.hash(pwd), with mustChangePassword set so the
                // temporary password must be replaced.
                app.officeRepository.upsertUser(
                    UserEntity(
                        username = username, fullName = name, phone = phone, role = if (admin) UserRole.ADMIN else UserRole.STAFF,
                        passwordHash = PasswordHash.hash(pwd), mustChangePassword = true,
                    )
                )
                // The entry is written only after the upsert returns, so a failed insert leaves no
                // log line.
                ActivityLog.log("users", "Login added", "@$username ($name)")
                // The form is closed before slip is set, so the slip dialog replaces the form
                // instead of stacking on it.
                adding = false
                version++
                slip = LoginSlip(name, username, pwd, phone)
            }
        }
    }
    // The reset dialog shows while resetting holds a login and closes when it is set back to null.
    resetting?.let { u ->
        var pwd by remember(u.id) { mutableStateOf(PasswordRules.temporary()) }
        var busy by remember(u.id) { mutableStateOf(false) }
        // Recomputed on every keystroke; a non-null problem marks the field, replaces the hint and
        // disables Set password.
        val problem = PasswordRules.problem(pwd, u.username)
        AlertDialog(
            onDismissRequest = { resetting = null },
            title = { Text("New password for @${u.username}") },
            text = {
                OutlinedTextField(
                    pwd, { pwd = it }, label = { Text("New password") }, singleLine = true, isError = problem != null,
                    supportingText = { Text(problem ?: "They'll set their own password after this one") },
                )
            },
            confirmButton = {
                TextButton(enabled = !busy && problem == null, onClick = {
                    busy = true
                    scope.launch {
                        // On success the dialog closes and the slip opens; on failure resetting
                        // stays set, so the dialog remains for a retry and the error is shown in
                        // the list behind it.
                        try {
                            // The first value of the session's name flow is taken, or an empty
                            // string when it holds no name, and passed to the reset.
                            val by = app.sessionManager.loggedInUserName.first().orEmpty()
                            app.authService.resetOtherUserPassword("user-management", u.username, pwd, by)
                            // The row is read again after the reset instead of copying u, whose
                            // fields were loaded before it, and mustChangePassword is set on that
                            // fresh copy; if no row is found, nothing is written.
                            app.officeRepository.getUserByUsername(u.username)?.let { app.officeRepository.upsertUser(it.copy(mustChangePassword = true)) }
                            slip = LoginSlip(u.fullName, u.username, pwd, u.phone)
                            resetting = null
                            version++
                        } catch (e: Exception) {
                            message = "Couldn't reset the password — ${e.message ?: "try again"}"
                        } finally {
                            // Runs after both outcomes, so the button is enabled again even when
                            // the reset threw.
                            busy = false
                        }
                    }
                }) { Text("Set password") }
            },
            dismissButton = { TextButton(onClick = { resetting = null }) { Text("Cancel") } },
        )
    }
    // The slip is shown as a one-item list; closing it clears slip, so the password is not shown
    // again.
    slip?.let { s -> LoginSlipsDialog(listOf(s)) { slip = null } }

    AppScaffold(
        navController, "Users", "user_management", userName, onLogout,
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { adding = true }, icon = { Icon(Icons.Default.PersonAdd, null) }, text = { Text("Add user") })
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This card is always the first item, above any error and above the logins.
            item { PasswordResetRequestsCard(requests) }
            // The error line stays until a disable or enable succeeds, which clears it.
            message?.let { m -> item { Text(m, color = MaterialTheme.colorScheme.error) } }
            // Rows are keyed by id, so each login keeps its item when the list is read again after
            // a change.
            items(users, key = { it.id }) { u ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // When the full name is blank, the username is shown in its place.
                            Text(u.fullName.ifBlank { u.username }, fontWeight = FontWeight.SemiBold)
                            Text("@${u.username} • ${if (u.role == UserRole.ADMIN) "Administrator" else "Staff"}", style = MaterialTheme.typography.bodySmall)
                            if (!u.isActive) Text("Disabled", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row {
                        TextButton(onClick = { resetting = u }) { Text("Reset password") }
                        // The check reads userId.value at tap time, so it follows the signed-in
                        // user even if that changes while the screen is open.
                        TextButton(onClick = {
                            if (u.id == userId.value) { message = "You can't disable your own login"; return@TextButton }
                            scope.launch {
                                // The copy comes from the list as last loaded and flips isActive,
                                // writing the whole row back.
                                app.officeRepository.upsertUser(u.copy(isActive = !u.isActive))
                                // u still holds the state before the flip, so an active login logs
                                // "Login disabled" and a disabled one logs "Login enabled".
                                ActivityLog.log("users", if (u.isActive) "Login disabled" else "Login enabled", "@${u.username}")
                                message = null
                                version++
                            }
                        }) { Text(if (u.isActive) "Disable" else "Enable") }
                    }
                }
            }
        }
    }
}

/**
 * The add-login form. Save checks that name and username are filled and the password passes
 * [PasswordRules], then hands the values to [onSave] with a way to show a later error.
 */
@Composable
private fun NewUserDialog(
    onDismiss: () -> Unit,
    onSave: (name: String, username: String, phone: String, admin: Boolean, password: String, setError: (String) -> Unit) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var admin by remember { mutableStateOf(false) }
    // The password field starts with a generated temporary password, which the administrator may
    // keep or overwrite.
    var pwd by remember { mutableStateOf(PasswordRules.temporary()) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add user") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Each change is trimmed, so a leading or trailing space is dropped as soon as it
                // is typed.
                OutlinedTextField(username, { username = it.trim() }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(pwd, { pwd = it }, label = { Text("Temporary password") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = admin, onCheckedChange = { admin = it })
                    Text("Administrator")
                }
                // The error text covers both the checks on Save and any error sent back through
                // setError.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = when {
                    // Missing name or username is reported first; the password rule is checked
                    // only when both are filled.
                    name.isBlank() || username.isBlank() -> "Enter the name and the username"
                    else -> PasswordRules.problem(pwd, username)
                }
                if (error == null) onSave(name.trim(), username, phone.trim(), admin, pwd) { error = it }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
