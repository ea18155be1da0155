/*
 * Wraps onLogout in a new lambda that forwards each invocation.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

internal fun LogoutAction(
    onLogout: () -> Unit
): () -> Unit = { onLogout() }
