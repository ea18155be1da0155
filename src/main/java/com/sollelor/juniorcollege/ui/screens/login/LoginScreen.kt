/*
 * The sign-in screen (route "login"): username and password fields over LoginViewModel, a sign-in
 * button that shows a spinner while the check runs, the error text the ViewModel produces, and a
 * "Forgot password?" dialog that files a reset request for the office and shows its answer. Once
 * the ViewModel publishes the signed-in user, the screen leaves for the dashboard, or for the
 * forced password change when the user still has a temporary password, and drops itself from the
 * back stack.
 */
package com.sollelor.juniorcollege.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.nav.Routes

/** The sign-in screen; on success it opens the dashboard (or the forced password change). */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // viewModel keeps one LoginViewModel per owner, so the factory runs only when none exists yet,
    // and typed text and a running sign-in survive recomposition and rotation.
    val vm: LoginViewModel = viewModel(
        factory = viewModelFactory {
            // The ViewModel gets the application context, which lives as long as the process,
            // rather than the screen's context.
            initializer { LoginViewModel(app.authRepository, app.sessionManager, app.syncRepository, context.applicationContext) }
        }
    )
    // Every state the ViewModel publishes recomposes the screen with the new fields, spinner and
    // error.
    val state by vm.state.collectAsState()
    var forgotOpen by remember { mutableStateOf(false) }
    var forgotAnswer by remember { mutableStateOf<String?>(null) }

    // Keyed on the signed-in user, the effect runs again only when that user changes; a null user,
    // as at start, does nothing.
    LaunchedEffect(state.loggedInUser) {
        val user = state.loggedInUser ?: return@LaunchedEffect
        // A user with mustChangePassword set goes to the change-password route with forced true,
        // which hides its back arrow; anyone else goes to the dashboard.
        val next = if (user.mustChangePassword) Routes.changePassword(true) else Routes.HOME
        navController.navigate(next) {
            // Removing login, inclusive, means Back from the next screen does not return to the
            // sign-in form; launchSingleTop avoids a duplicate entry if the effect fires again.
            popUpTo("login") { inclusive = true }
            launchSingleTop = true
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The app's label is read from the package manager once and kept, instead of on every
            // recomposition.
            Text(
                remember { context.applicationInfo.loadLabel(context.packageManager).toString() },
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Text("Sign in to continue", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // Both fields are disabled while a sign-in runs, so the text being checked cannot
            // change under it.
            OutlinedTextField(
                value = state.username,
                onValueChange = vm::onUsernameChange,
                label = { Text("Username") },
                singleLine = true,
                enabled = !state.isLoading,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
            // ImeAction.Done only sets the keyboard's key; no keyboard action is given, so signing
            // in still needs the button.
            OutlinedTextField(
                value = state.password,
                onValueChange = vm::onPasswordChange,
                label = { Text("Password") },
                singleLine = true,
                enabled = !state.isLoading,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                modifier = Modifier.fillMaxWidth(),
            )
            // The message comes from the ViewModel and stays until it publishes a state without
            // one.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // login takes no arguments, so the ViewModel signs in with the username and password
            // it already holds from the change callbacks.
            Button(onClick = vm::login, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                if (state.isLoading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else Text("Sign in")
            }
            // Opening the dialog clears a previous answer, so it starts at the request form again.
            TextButton(onClick = { forgotOpen = true; forgotAnswer = null }, enabled = !state.isLoading) {
                Text("Forgot password?")
            }
        }
    }

    // The dialog exists only while forgotOpen is true, so closing it drops its typed name, note
    // and sending flag.
    if (forgotOpen) {
        // onSend hands the name and note to the ViewModel, whose callback stores the answer here;
        // a non-null answer switches the dialog from its form to that text.
        ForgotPasswordDialog(
            username = state.username,
            answer = forgotAnswer,
            onSend = { name, note -> vm.forgotPassword(name, note) { forgotAnswer = it } },
            onDismiss = { forgotOpen = false },
        )
    }
}

/**
 * Asks for the username and an optional note for the office, then shows the answer [answer] of the
 * request once [onSend] has filed it.
 */
@Composable
private fun ForgotPasswordDialog(
    username: String,
    answer: String?,
    onSend: (username: String, note: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The username typed on the sign-in form is copied once when the dialog opens; edits here
    // don't change the form.
    var name by remember { mutableStateOf(username) }
    var note by remember { mutableStateOf("") }
    // sending disables the send button after the first press and is never reset, so it stays off
    // until an answer replaces the form or the dialog is closed and opened again.
    var sending by remember { mutableStateOf(false) }
    // onDismissRequest closes the dialog on an outside tap or Back at any stage, including while a
    // request is being sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Forgot password") },
        text = {
            if (answer != null) Text(answer)
            else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("The office will set a new password for you.", style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(name, { name = it }, label = { Text("Your username") }, singleLine = true)
                // The note field is not single-line, so a longer note can wrap onto several lines.
                OutlinedTextField(note, { note = it }, label = { Text("Note for the office (optional)") })
            }
        },
        confirmButton = {
            if (answer != null) TextButton(onClick = onDismiss) { Text("OK") }
            else TextButton(onClick = { sending = true; onSend(name, note) }, enabled = !sending) { Text("Send request") }
        },
        dismissButton = { if (answer == null) TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
