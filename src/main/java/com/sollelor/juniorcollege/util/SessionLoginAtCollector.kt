/*
 * Maps each preferences snapshot to its stored login time and forwards it downstream.
 */
package com.sollelor.juniorcollege.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionLoginAtCollector(
    private val collector: FlowCollector<Long>,
    private val sessionManager: SessionManager,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing entry emits 0 instead of null.
        collector.emit(value[sessionManager.KEY_LOGIN_AT] ?: 0L)
    }
}
