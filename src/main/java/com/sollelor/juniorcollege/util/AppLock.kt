/*
 * The app-lock settings: a salted SHA-256 hash of the PIN, the fingerprint flag and the background
 * timeout, kept in a private preferences file. Setting or clearing the PIN also resets the wrong-try
 * bookkeeping in AppLockState.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import com.sollelor.juniorcollege.ui.screens.security.AppLockState
import java.security.MessageDigest
import java.security.SecureRandom

/** PIN lock for opening the app. */
class AppLock(context: Context) {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("sollelor_app_lock", Context.MODE_PRIVATE)

    /** Whether a PIN is set. */
    val isSet: Boolean get() = prefs.contains("pin_hash")

    /** Whether the fingerprint may unlock instead of the PIN. */
    var fingerprint: Boolean
        get() = prefs.getBoolean("fingerprint", false)
        set(value) { prefs.edit().putBoolean("fingerprint", value).apply() }

    /** Seconds in the background after which the PIN is asked again. */
    var timeoutSeconds: Int
        get() = prefs.getInt("timeout_seconds", 0)
        set(value) { prefs.edit().putInt("timeout_seconds", value).apply() }

    private fun hash(pin: String, salt: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Whether [pin] is the stored PIN. */
    fun verify(pin: String): Boolean {
        val salt = prefs.getString("pin_salt", null) ?: return false
        return prefs.getString("pin_hash", null) == hash(pin, salt)
    }

    /** Stores [pin] as the new PIN. */
    fun setPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("pin_salt", salt).putString("pin_hash", hash(pin, salt)).apply()
        AppLockState.pinChanged(context, pin.length)
    }

    /** Removes the PIN and the fingerprint option. */
    fun clearPin() {
        prefs.edit().remove("pin_salt").remove("pin_hash").remove("fingerprint").apply()
        AppLockState.pinChanged(context, 0)
    }
}
