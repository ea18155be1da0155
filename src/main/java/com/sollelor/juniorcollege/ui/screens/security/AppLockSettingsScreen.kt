/*
 * Builds the screen where the user sets, changes or removes the app-lock PIN and, once a PIN
 * exists, picks fingerprint unlock and the background timeout. Local Compose state is seeded once
 * from appLock. Every button or toggle writes to both appLock and that state, so the screen
 * redraws without re-reading appLock. Feedback goes through the msg state, which a LaunchedEffect
 * turns into a snackbar. PinField is shared by every PIN input, keeping digits only and at most
 * eight of them.
 */
package com.sollelor.juniorcollege.ui.screens.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.fingerprintAvailable
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.AppLock

// Settings screen for turning the app-lock PIN on, changing it or removing it.
@Composable
fun AppLockSettingsScreen(
    navController: NavController, userName: String, onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // The application context is cast to SollelorApp, so the app's Application class must be
    // SollelorApp or this line throws ClassCastException.
    val appLock = (context.applicationContext as SollelorApp).appLock
    // Each remember reads appLock only on first composition. A change made to appLock elsewhere
    // while this screen stays composed is not picked up, which is why every handler below updates
    // both sides.
    var isSet by remember { mutableStateOf(appLock.isSet) }
    var fingerprint by remember { mutableStateOf(appLock.fingerprint) }
    var timeout by remember { mutableIntStateOf(appLock.timeoutSeconds) }
    // Fingerprint support is checked once and cached. The switch further down depends on this
    // value.
    val canFinger = remember { fingerprintAvailable(context) }
    var current by remember { mutableStateOf("") }
    var pin1 by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    val snack = remember { SnackbarHostState() }
    // The effect restarts whenever msg changes. It suspends in showSnackbar until the snackbar
    // goes away, then resets msg to null. Because of that reset, the same text set twice in a row
    // still shows twice. A new message arriving while one is on screen cancels the old effect, and
    // the old snackbar is dismissed.
    LaunchedEffect(msg) { msg?.let { snack.showSnackbar(it); msg = null } }

    AppScaffold(navController, "App Lock", "app_lock", userName, onLogout) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            SnackbarHost(snack)
            Text(
                if (isSet)
                    "Lock is ON. The app asks for the PIN when it's opened, and again after it has been left for the time chosen below."
                else
                    "Set a 4–8 digit PIN. The app will ask for it when it's opened. This is separate from your login password and stays on this phone only.",
                color = if (isSet) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))

            if (isSet) {
                PinField(current, { current = it }, "Current PIN")
                PinField(pin1, { pin1 = it }, "New PIN (leave blank to just remove)")
                // The confirm field appears only once a new PIN is typed. With pin1 blank, Change
                // is disabled, and Remove is the only action.
                if (pin1.isNotEmpty()) PinField(pin2, { pin2 = it }, "Confirm new PIN")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        when {
                            // The current PIN is checked first. With a wrong current PIN and
                            // matching new PINs "1234"/"1234", the result is still "Current PIN is
                            // wrong".
                            !appLock.verify(current) -> msg = "Current PIN is wrong"
                            pin1 != pin2 -> msg = "New PINs don't match"
                            // PinField caps input at eight digits, and the button needs a
                            // non-empty pin1. So in practice this branch only catches one to three
                            // digits, for example "123".
                            pin1.length !in 4..8 -> msg = "New PIN must be 4 to 8 digits"
                            else -> { appLock.setPin(pin1); msg = "PIN changed" }
                        }
                    }, Modifier.weight(1f), enabled = pin1.isNotEmpty()) {
                        Text("Change PIN")
                    }
                    OutlinedButton(onClick = {
                        if (appLock.verify(current)) {
                            // The lock is removed using the current PIN alone, whatever is in the
                            // new-PIN fields. Clearing the local fingerprint flag switches the UI
                            // back to the not-set layout.
                            appLock.clearPin(); isSet = false; fingerprint = false
                            msg = "App lock removed"
                        } else msg = "Current PIN is wrong"
                    }, Modifier.weight(1f)) { Text("Remove lock") }
                }
            } else {
                PinField(pin1, { pin1 = it }, "New PIN")
                PinField(pin2, { pin2 = it }, "Confirm PIN")
                // The button stays disabled below four digits. With "12345" and "1234" entered,
                // the length check passes and the mismatch message is shown.
                Button(onClick = {
                    when {
                        pin1.length !in 4..8 -> msg = "PIN must be 4 to 8 digits"
                        pin1 != pin2 -> msg = "PINs don't match"
                        else -> { appLock.setPin(pin1); isSet = true; msg = "App lock turned on" }
                    }
                }, Modifier.fillMaxWidth(), enabled = pin1.length >= 4) { Text("Turn on app lock") }
            }

            // Fingerprint and lock-timeout options, only while a PIN is set.
            if (isSet) {
                Spacer(Modifier.height(20.dp))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Unlock options", fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Use fingerprint")
                                Text(
                                    if (canFinger) "Skip typing the PIN every time"
                                    else "Not available on this phone",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The switch shows on only when both the saved preference and hardware
                            // support hold. A stored true on a phone without fingerprint shows as
                            // off, and the switch is disabled.
                            Switch(
                                checked = fingerprint && canFinger,
                                enabled = canFinger,
                                onCheckedChange = { fingerprint = it; appLock.fingerprint = it },
                            )
                        }
                        HorizontalDivider(Modifier.padding(vertical = 12.dp))
                        Text("Lock when the app has been in the background for")
                        // Each entry is destructured into a seconds value and its label. The row
                        // whose seconds equal the current timeout is the selected one.
                        LOCK_TIMEOUTS.forEach { (seconds, label) ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .selectable(selected = timeout == seconds, onClick = {
                                        timeout = seconds; appLock.timeoutSeconds = seconds
                                    })
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The radio button repeats the row's onClick, so tapping either
                                // the circle or the text selects the option and saves it to
                                // appLock.
                                RadioButton(
                                    selected = timeout == seconds,
                                    onClick = {
                                        timeout = seconds; appLock.timeoutSeconds = seconds
                                    },
                                )
                                Text(label)
                            }
                        }
                        // This note is shown whenever a PIN is set, under the timeout choices. It
                        // explains that the timeout is measured as time away from the app.
                        Text(
                            "The clock keeps running while the phone is asleep. Switching apps never locks " +
                                "you out — only leaving the app for this long does. Locking it off isn't " +
                                "available, to keep the app protected.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // This recovery hint is shown in both states. It is plain text with no action
            // attached.
            Text(
                "Forgot the PIN? It can't be recovered. The way back in is Android Settings › Apps › " +
                    "Maple Academy › Storage › Clear data, then sign in again: everything that was " +
                    "synced comes back from the cloud (anything not yet synced on this phone is lost).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A single-line masked PIN input with a numeric password keyboard. It is followed by a fixed gap,
 * so stacked fields space out evenly.
 */
@Composable
fun PinField(value: String, onChange: (String) -> Unit, label: String) {
    // Non-digits are dropped before truncating to eight. Pasting "12a34 567890" yields "12345678",
    // and the caller only ever receives that cleaned value.
    OutlinedTextField(
        value, onValueChange = { onChange(it.filter(Char::isDigit).take(8)) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword),
        visualTransformation = PasswordVisualTransformation(),
    )
    Spacer(Modifier.height(8.dp))
}
