/*
 * Captures the controller, user name, app and scope once, then renders the subjects screen from
 * them when invoked with an AnimatedContentScope receiver and a back stack entry.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.exam.SubjectsScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the subjects destination: shows [SubjectsScreen] wired with [logout].
 */
internal class SubjectsDestination(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Composing creates a fresh SubjectsLogout holding the same three values, so tapping
        // logout calls the shared logout with them.
        SubjectsScreen(navController = navController, userName = userName, onLogout = SubjectsLogout(app, scope, navController))
    }
}
