/*
 * Renders the user guide destination. The route holds the navigation controller, user name, app
 * and coroutine scope from construction, and composes UserGuideScreen with them each time it is
 * invoked.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.help.UserGuideScreen
import kotlinx.coroutines.CoroutineScope

internal class SollelorAppRootUserGuideRoute(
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
        UserGuideScreen(
            navController = navController,
            userName = userName,
            onLogout = UserGuideLogoutAction(
                app = app,
                scope = scope,
                navController = navController,
            ),
        )
    }
}
