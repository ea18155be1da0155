/*
 * The dashboard's Log out as a () -> Unit: each invoke signs out through logout with the stored
 * app, scope and controller.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/** Makes logout usable as the dashboard's onLogout. */
internal class DashboardLogout(private val app: SollelorApp, private val scope: CoroutineScope, private val navController: NavHostController) : () -> Unit {
    override fun invoke() = logout(app, scope, navController)
}
