/*
 * Wraps onLogout in a new lambda that forwards each invocation.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

private fun LogoutAction(
    onLogout: () -> Unit
): () -> Unit = { onLogout() }
