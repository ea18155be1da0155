/*
 * Maps each preferences snapshot to its stored user id and forwards it downstream.
 */
package com.sollelor.juniorcollege.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionUserIdCollector(
    private val collector: FlowCollector<Long?>,
    private val sessionManager: SessionManager,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot without the key emits null.
        collector.emit(value[sessionManager.KEY_USER_ID])
    }
}
