/*
 * Stores the controller, user name, app and coroutine scope given at construction, then composes
 * the admit card screen from them when invoked in an AnimatedContentScope with a back stack entry.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.exam.AdmitCardScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the admit card destination: shows [AdmitCardScreen] wired with [logout].
 */
internal class AdmitCardDestination(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Every composition builds a new AdmitCardLogout from the same app, scope and
        // navController, so the screen gets a plain callback.
        AdmitCardScreen(navController = navController, userName = userName, onLogout = AdmitCardLogout(app, scope, navController))
    }
}
