/*
 * The unlock gate: the full screen the app shows instead of its content while the app lock is
 * closed (on a cold start when a PIN is set, and after the app was left for the chosen timeout).
 * The PIN is checked against AppLock; wrong tries are counted in AppLockState, and from the third
 * wrong try in a row each further one starts a wait (5 s more per try, at most 30 s) during which
 * no PIN is checked. A right PIN clears the count. When fingerprint unlock is on and the phone has
 * one, a button offers it.
 */
package com.sollelor.juniorcollege.ui.screens.security

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.util.AppLock

/** Wrong tries in a row that cost no wait. */
private const val FREE_WRONG_TRIES = 2

/**
 * Seconds to wait after the [wrong]-th wrong PIN in a row: none for the first [FREE_WRONG_TRIES],
 * then 5 s more for each further try, at most 30 s.
 */
private fun lockWaitSeconds(wrong: Int): Int =
    if (wrong <= FREE_WRONG_TRIES) 0 else minOf(30, 5 * (wrong - FREE_WRONG_TRIES))

/**
 * Checks [pin] at the gate and keeps the wrong-try count in [AppLockState]. Returns null when the
 * PIN is right (the count is cleared), otherwise the message to show: the time still to wait while
 * a wait is running (the PIN is then not checked), or the wrong-PIN message.
 */
private fun tryUnlock(context: Context, appLock: AppLock, pin: String, now: Long = System.currentTimeMillis()): String? {
    val waitUntil = AppLockState.waitUntil(context)
    if (now < waitUntil) return "Too many wrong tries. Try again in ${(waitUntil - now + 999) / 1000} s."
    if (appLock.verify(pin)) {
        AppLockState.clearTries(context)
        return null
    }
    val wrong = AppLockState.wrongTries(context) + 1
    val wait = lockWaitSeconds(wrong)
    AppLockState.saveTries(context, wrong, if (wait > 0) now + wait * 1000L else 0L)
    return if (wait > 0) "Wrong PIN. Try again in $wait s." else "Wrong PIN."
}

/**
 * The unlock gate over the whole window. [onUnlocked] runs once the right PIN is entered;
 * [onFingerprint], when not null, is offered as "Use fingerprint".
 */
@Composable
fun AppLockGate(appLock: AppLock, onFingerprint: (() -> Unit)?, onUnlocked: () -> Unit) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    val unlock = {
        val problem = tryUnlock(context, appLock, pin)
        pin = ""
        if (problem == null) onUnlocked() else msg = problem
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(12.dp))
            Text("App locked", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            Text(
                "Enter your PIN to open the app.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(20.dp))
            PinField(pin, { pin = it; msg = null }, "PIN")
            msg?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
            }
            Button(onClick = unlock, Modifier.fillMaxWidth(), enabled = pin.isNotEmpty()) { Text("Unlock") }
            if (onFingerprint != null) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onFingerprint, Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.Fingerprint, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Use fingerprint")
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                "Forgot the PIN? It can't be recovered: clear the app's data in Android Settings, then " +
                    "sign in again.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
