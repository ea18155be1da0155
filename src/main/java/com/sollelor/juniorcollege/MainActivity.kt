/*
 * The launcher activity: draws the app (theme, then either the app-lock gate or the app's root) and
 * runs the app lock's lifecycle. When a PIN is set the gate is shown on a cold start, and again
 * when the app comes back after it was left for at least the chosen timeout; the moment it was left
 * is saved in onStop (not for a rotation) and cleared once the app is back. The app's screens keep
 * their state while the gate covers them. On Android 13+ it asks once per start for permission to
 * post notifications (staff messages), and it passes the `open_route` extra (set by a staff-message
 * notification) on to the root.
 */
package com.sollelor.juniorcollege

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import com.sollelor.juniorcollege.ui.screens.security.AppLockGate
import com.sollelor.juniorcollege.ui.screens.security.AppLockState
import com.sollelor.juniorcollege.ui.theme.SollelorTheme

/** The app's one activity. */
class MainActivity : ComponentActivity() {
    private val app get() = application as SollelorApp

    /** True while the lock gate covers the app. */
    private var locked by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start locks; a re-created activity keeps the state it had.
        locked = app.appLock.isSet && (savedInstanceState?.getBoolean(KEY_LOCKED, true) ?: true)
        if (savedInstanceState == null) askNotificationPermission()
        val openRoute = intent.getStringExtra(EXTRA_OPEN_ROUTE)
        setContent {
            SollelorTheme {
                val screens = rememberSaveableStateHolder()
                if (locked) {
                    val unlock = { AppLockState.clearTries(this); locked = false }
                    val finger = if (app.appLock.fingerprint && fingerprintAvailable(this)) {
                        { askFingerprint(this, unlock) }
                    } else null
                    // The fingerprint prompt comes up by itself when the gate opens.
                    if (finger != null) LaunchedEffect(Unit) { finger() }
                    AppLockGate(app.appLock, finger, onUnlocked = { locked = false })
                } else {
                    screens.SaveableStateProvider("app") { SollelorAppRoot(app, openRoute) }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val leftAt = AppLockState.leftAt(this)
        val away = System.currentTimeMillis() - leftAt
        if (app.appLock.isSet && leftAt > 0 && away >= app.appLock.timeoutSeconds * 1000L) locked = true
        if (leftAt > 0) AppLockState.saveLeftAt(this, 0L)
    }

    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) AppLockState.saveLeftAt(this, System.currentTimeMillis())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_LOCKED, locked)
    }

    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    companion object {
        /** Intent extra naming a route to open after sign-in (e.g. "staff_messages"). */
        const val EXTRA_OPEN_ROUTE = "open_route"

        private const val KEY_LOCKED = "app_locked"
        private const val REQUEST_NOTIFICATIONS = 4421
    }
}
