/*
 * Keeps four values fixed at construction and, when invoked as AnimatedContentScope content with a
 * back stack entry, composes the seating plan screen with the controller, user name and a logout
 * callback.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.exam.SeatingPlanScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the seating plan destination: shows [SeatingPlanScreen] wired with [logout].
 */
internal class SeatingPlanDestination(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The callback object is rebuilt on each composition, while app, scope and navController
        // stay the ones this destination holds.
        SeatingPlanScreen(navController = navController, userName = userName, onLogout = SeatingPlanLogout(app, scope, navController))
    }
}
