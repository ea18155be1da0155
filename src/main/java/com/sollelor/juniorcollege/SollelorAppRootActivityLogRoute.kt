/*
 * Renders the activity log destination. The route keeps the navigation controller, user name, app
 * and coroutine scope from construction, and composes ActivityLogScreen with them each time it is
 * invoked.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.admin.ActivityLogScreen
import kotlinx.coroutines.CoroutineScope

internal class SollelorAppRootActivityLogRoute(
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
        ActivityLogScreen(
            navController = navController,
            userName = userName,
            onLogout = ActivityLogLogoutAction(
                app = app,
                scope = scope,
                navController = navController,
            ),
        )
    }
}
