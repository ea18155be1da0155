/*
 * Packages logout as a plain () -> Unit callback for a screen. Invoke forwards to logout, which
 * passes the app, scope and controller to sollelorAppRootLogout.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class ActivityLogLogoutAction(
    private val app: SollelorApp,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = logout()

    fun logout() {
        sollelorAppRootLogout(app, scope, navController)
    }
}
