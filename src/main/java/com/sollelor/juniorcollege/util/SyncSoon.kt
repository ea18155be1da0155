/*
 * One shared pending job is replaced under a lock, so concurrent requests never leave two waits
 * running.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.SollelorApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Debounces a background sync after local changes: each request restarts a 3-second wait.
 */
object SyncSoon {

    private var pending: Job? = null

    @Synchronized
    fun request() {
        val app = SollelorApp.getInstance() ?: return
        if (!SupabaseConfig.isConfigured()) return

        // The timestamp is taken before the delay, so it marks when the change happened.
        val changedAt = System.currentTimeMillis()
        pending?.cancel()
        pending = app.applicationScope.launch {
            delay(3_000)
            // Once started, a sync finishes even if a newer request cancels this job, and errors
            // are swallowed.
            withContext(NonCancellable) {
                runCatching { app.syncRepository.syncAfterLocalChange(changedAt) }
            }
        }
    }
}
