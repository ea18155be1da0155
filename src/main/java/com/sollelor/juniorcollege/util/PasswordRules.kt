/*
 * Password rules shared by sign-in and password changes: a per-username count of wrong passwords on
 * this phone that locks the username for 15 minutes after five misses, the strength rule a new
 * password must meet, and a random temporary password that meets it.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import java.security.SecureRandom

/** Wrong-password lock per username, and the password strength rule. */
object PasswordRules {
    /** Wrong passwords allowed before the lock. */
    const val MAX_TRIES = 5

    /** How long a username stays locked. */
    const val LOCK_MINUTES = 15

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("sollelor_password_lock", Context.MODE_PRIVATE)

    private fun key(username: String) = username.trim().lowercase()

    /** Whole minutes (rounded up) until [username] unlocks on this phone; 0 when not locked. */
    fun lockedMinutes(context: Context, username: String): Int {
        val left = prefs(context).getLong("until:${key(username)}", 0L) - System.currentTimeMillis()
        return if (left > 0) ((left + 59_999) / 60_000).toInt() else 0
    }

    /**
     * Counts one wrong password for [username] and returns the tries left; at 0 the username is
     * locked for [LOCK_MINUTES] and the count starts again.
     */
    fun wrongPassword(context: Context, username: String): Int {
        val k = key(username)
        val p = prefs(context)
        val count = p.getInt("wrong:$k", 0) + 1
        val left = (MAX_TRIES - count).coerceAtLeast(0)
        if (left == 0) {
            p.edit().remove("wrong:$k")
                .putLong("until:$k", System.currentTimeMillis() + LOCK_MINUTES * 60_000L).apply()
        } else {
            p.edit().putInt("wrong:$k", count).apply()
        }
        return left
    }

    /** A successful sign-in clears the count and any lock for [username]. */
    fun signedIn(context: Context, username: String) {
        val k = key(username)
        prefs(context).edit().remove("wrong:$k").remove("until:$k").apply()
    }

    /** Why [password] is not acceptable for [username], or null when it is. */
    fun problem(password: String, username: String): String? = when {
        password.length < 8 -> "Use at least 8 characters"
        password.none { it.isLetter() } || password.none { it.isDigit() } -> "Use letters and numbers"
        username.isNotBlank() && password.contains(username.trim(), ignoreCase = true) ->
            "Don't use the username in the password"
        else -> null
    }

    /** A random password that passes [problem]: four letters then four digits. */
    fun temporary(): String {
        val r = SecureRandom()
        val letters = "abcdefghjkmnpqrstuvwxyz"
        return (1..4).map { letters[r.nextInt(letters.length)] }.joinToString("") +
            (1..4).map { '2' + r.nextInt(8) }.joinToString("")
    }
}
