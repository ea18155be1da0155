/*
 * Exposes logout as a () -> Unit, so UserGuideScreen can take it directly as its onLogout callback.
 * Invoke simply forwards to logout, which calls sollelorAppRootLogout.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/** The user guide's Log out: signs out through [sollelorAppRootLogout]. */
internal class UserGuideLogoutAction(
    private val app: SollelorApp,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = logout()

    /** Ends the session and returns to the sign-in screen. */
    fun logout() {
        sollelorAppRootLogout(app, scope, navController)
    }
}
