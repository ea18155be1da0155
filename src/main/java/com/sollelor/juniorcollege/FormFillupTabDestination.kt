/*
 * Holds four values set at construction and, when invoked as AnimatedContentScope content with a
 * back stack entry, renders the form fill-up tab screen with the controller, user name and logout.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.exam.FormFillupTabScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the form fill-up tab destination: shows [FormFillupTabScreen] wired with [logout].
 */
internal class FormFillupTabDestination(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // A fresh FormFillupTabLogout is created per composition, always built from this
        // destination's own app, scope and navController.
        FormFillupTabScreen(navController = navController, userName = userName, onLogout = FormFillupTabLogout(app, scope, navController))
    }
}
