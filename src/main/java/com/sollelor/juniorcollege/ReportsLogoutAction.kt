/*
 * Exposes logout as a () -> Unit, so ReportsScreen can take it directly as its onLogout callback.
 * Invoke simply forwards to logout, which calls sollelorAppRootLogout.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class ReportsLogoutAction(
    private val app: SollelorApp,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = logout()

    fun logout() {
        sollelorAppRootLogout(app, scope, navController)
    }
}
