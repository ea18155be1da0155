/*
 * Keeps app-lock bookkeeping in one private preferences file and re-reads it through prefs on
 * every call, so nothing is held in memory. Wrong tries and the wait deadline are always written
 * or removed together, and pinChanged also clears them in the same edit that stores the new PIN
 * length.
 */
package com.sollelor.juniorcollege.ui.screens.security

import android.content.Context
import android.content.SharedPreferences

/**
 * App lock state kept in its own SharedPreferences: stored PIN length,
 * wrong-attempt counter with its wait deadline, and the time the app was left.
 */
object AppLockState {
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("sollelor_app_lock_state", Context.MODE_PRIVATE)

    /** Length of the stored PIN; 0 when none is stored. */
    fun pinLength(context: Context): Int = prefs(context).getInt("pin_len", 0)

    fun setPinLength(context: Context, len: Int) {
        prefs(context).edit().putInt("pin_len", len).apply()
    }

    /** Wrong attempts since the last reset. */
    fun wrongTries(context: Context): Int = prefs(context).getInt("wrong", 0)

    /** Wall-clock deadline of the current wait, clamped to at most now + 30 s. */
    fun waitUntil(context: Context): Long {
        val v = prefs(context).getLong("wait_until", 0L)
        val maxForward = System.currentTimeMillis() + 30_000L
        // A stored deadline further ahead is cut to now + 30 s: a stored now + 90 s reads as now +
        // 30 s, and a stored 0 passes through unchanged.
        return if (v > maxForward) maxForward else v
    }

    fun saveTries(context: Context, wrong: Int, waitUntil: Long) {
        prefs(context).edit().putInt("wrong", wrong).putLong("wait_until", waitUntil).apply()
    }

    fun clearTries(context: Context) {
        // Once the keys are removed, wrongTries and waitUntil fall back to their 0 defaults.
        prefs(context).edit().remove("wrong").remove("wait_until").apply()
    }

    /** Wall-clock stamp of when the app was last left; 0 when never stored. */
    fun leftAt(context: Context): Long = prefs(context).getLong("left_at", 0L)

    fun saveLeftAt(context: Context, at: Long) {
        // commit(): synchronous write, unlike the other setters.
        prefs(context).edit().putLong("left_at", at).commit()
    }

    /** Apply a PIN change: new stored length + clean counters, one edit. */
    fun pinChanged(context: Context, newLength: Int) {
        prefs(context).edit()
            .putInt("pin_len", newLength).remove("wrong").remove("wait_until")
            .apply()
    }
}
