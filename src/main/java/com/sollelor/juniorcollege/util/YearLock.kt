/*
 * The "lock old years" guard. The admin stores a date under the setting records:lock_before
 * (Promotion screen); attendance, staff attendance, fee payments and exam marks dated before it
 * may be seen but not changed. Callers ask synchronously, so the setting is read once on first
 * use and then kept current by watching the settings table in the application scope.
 */
package com.sollelor.juniorcollege.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.sollelor.juniorcollege.SollelorApp
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Answers whether a date falls in a locked (closed) year. */
object YearLock {
    /** Settings key of the lock date (ISO; blank = nothing locked). */
    const val KEY = "records:lock_before"

    @Volatile private var lockBefore: String = ""
    @Volatile private var watching: SollelorApp? = null

    /** Reads the setting on first use and follows its changes; does nothing without an app. */
    private fun current(): String {
        val app = SollelorApp.getInstance() ?: return lockBefore
        if (watching !== app) synchronized(this) {
            if (watching !== app) {
                val dao = app.database.settingsDao()
                lockBefore = runBlocking { dao.getValue(KEY) } ?: ""
                app.applicationScope.launch { dao.observeValue(KEY).collect { lockBefore = it ?: "" } }
                watching = app
            }
        }
        return lockBefore
    }

    /** True when [date] (any form FlexibleDate reads) is before the lock date; null/blank is never locked. */
    fun locked(date: String?): Boolean {
        if (date.isNullOrBlank()) return false
        val lock = current()
        if (lock.isBlank()) return false
        val iso = FlexibleDate.normalizeToIso(date) ?: return false
        return iso < lock
    }

    /** Like [locked], and when locked also tells the user with a toast. */
    fun refuse(date: String?): Boolean {
        if (!locked(date)) return false
        SollelorApp.getInstance()?.let { app ->
            Handler(Looper.getMainLooper()).post { Toast.makeText(app, message(), Toast.LENGTH_LONG).show() }
        }
        return true
    }

    /** Why a locked record was refused. */
    fun message(): String =
        "Year locked: records dated before ${FlexibleDate.toDisplay(lockBefore)} can't be changed"
}
