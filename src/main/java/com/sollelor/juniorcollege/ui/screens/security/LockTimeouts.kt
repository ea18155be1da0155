/*
 * The background timeouts the app-lock settings offer: how long the app may be left before the PIN
 * is asked again. The first entry is AppLock's default (0 s, asked on every return); there is no
 * "never", so the lock cannot be switched off this way.
 */
package com.sollelor.juniorcollege.ui.screens.security

/** Timeout choices as (seconds, label), shortest first. */
val LOCK_TIMEOUTS: List<Pair<Int, String>> = listOf(
    0 to "Immediately",
    30 to "30 seconds",
    60 to "1 minute",
    5 * 60 to "5 minutes",
    15 * 60 to "15 minutes",
)
