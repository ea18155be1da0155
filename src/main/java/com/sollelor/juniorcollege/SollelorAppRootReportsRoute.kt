/*
 * Renders the reports destination. Construction fixes the navigation controller, user name, app
 * and coroutine scope, and each invocation composes ReportsScreen with them.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.reports.ReportsScreen
import kotlinx.coroutines.CoroutineScope

internal class SollelorAppRootReportsRoute(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ReportsScreen(
            navController = navController,
            userName = userName,
            onLogout = ReportsLogoutAction(
                app = app,
                scope = scope,
                navController = navController,
            ),
        )
    }
}
