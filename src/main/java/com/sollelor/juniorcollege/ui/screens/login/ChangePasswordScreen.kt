/*
 * The change-password screen (route "change_password?forced={forced}"): the current password, the
 * new one and its confirmation. A new password that PasswordRules refuses shows the rule's text, a
 * confirmation that differs says so, and an accepted change goes through AuthRepository (the cloud
 * login and the hash cached on this phone, with mustChangePassword cleared) before the dashboard
 * opens. When forced (a temporary password after sign-in) there is no way back, only the change.
 */
package com.sollelor.juniorcollege.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.PasswordRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Changes the signed-in user's password; [userIdState] holds the user's id. The route's
 * `forced` argument hides the way back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePasswordScreen(navController: NavController, userIdState: State<Long>) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // This screen is the current entry when it first composes, so its route argument is read then.
    val forced = remember { navController.currentBackStackEntry?.arguments?.getBoolean("forced") ?: false }
    // Reading the state here makes the screen recompose, and reload the user below, whenever the
    // id changes.
    val userId = userIdState.value
    // Starts as null and is filled by one lookup for each id; until that lookup returns, a press
    // of the button gets the sign-in-again message rather than a rule check.
    val user by produceState(initialValue = null as UserEntity?, userId) {
        value = app.authRepository.getUserById(userId)
    }
    // The three typed passwords live only in this composition and are lost if the screen leaves
    // it; error holds the one message shown under the fields.
    var current by remember { mutableStateOf("") }
    var new1 by remember { mutableStateOf("") }
    var new2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // saving is true from a press that passes the checks until the repository answers; it disables
    // the button so a second change cannot start meanwhile.
    var saving by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Change password") },
                colors = sollelorTopBarColors(),
                navigationIcon = {
                    if (!forced) IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the forced change explains itself, since that user has no back arrow to leave
            // by.
            if (forced) {
                Text(
                    "You are signed in with a temporary password. Choose your own password to continue.",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Each edit clears the shown error, so a message about an old value never stays next
            // to a new one.
            PasswordField(current, { current = it; error = null }, "Current password")
            PasswordField(new1, { new1 = it; error = null }, "New password")
            PasswordField(new2, { new2 = it; error = null }, "Confirm new password")
            Text(
                "At least 8 characters, with letters and numbers, not containing your username.",
                style = MaterialTheme.typography.bodySmall,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            Button(
                onClick = {
                    val who = user
                    val problem = PasswordRules.problem(new1, who?.username.orEmpty())
                    error = when {
                        // The order decides which single message shows: a missing user first, then
                        // the rule's text, then a mismatch, so a weak new password reports the
                        // rule even when the two entries also differ.
                        who == null -> "Sign in again to change your password."
                        problem != null -> problem
                        new1 != new2 -> "The new passwords don't match"
                        else -> null
                    }
                    if (error != null || who == null) return@Button
                    saving = true
                    scope.launch {
                        // The repository answers with a refusal text, or null when the change went
                        // through; any exception it throws is turned into the connection message
                        // instead.
                        val refusal = runCatching { app.authRepository.changePassword(who.id, current, new1) }
                            .getOrElse { "Couldn't reach the internet to change your password. Connect and try again." }
                        // saving is cleared before either outcome, so after a refusal the button
                        // works again for another try.
                        saving = false
                        if (refusal != null) {
                            error = refusal
                        } else withContext(Dispatchers.Main.immediate) {
                            // The change may resume this coroutine off the main thread; navigation
                            // belongs on the main one.
                            navController.navigate(Routes.HOME) {
                                // Popping up to the graph's own id, inclusive, empties the whole
                                // back stack, so Back from the dashboard cannot return here or to
                                // sign-in.
                                popUpTo(navController.graph.id) { inclusive = true }
                                // launchSingleTop stops HOME being pushed twice when it is already
                                // the top entry.
                                launchSingleTop = true
                            }
                        }
                    }
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                // The spinner takes the label's place for as long as saving is true.
                if (saving) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else Text("Change password")
            }
        }
    }
}

/** A single-line masked password field. */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    // The keyboard type marks the field as a password to the input method, and the transformation
    // only masks what is drawn; the value itself stays plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
