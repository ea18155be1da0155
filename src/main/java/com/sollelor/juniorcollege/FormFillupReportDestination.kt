/*
 * Captures the controller, user name, app and scope, then composes the form fill-up report screen
 * from them when invoked in an AnimatedContentScope with a back stack entry.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.reports.FormFillupReportScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the form fill-up report destination: shows [FormFillupReportScreen] wired with [logout].
 */
internal class FormFillupReportDestination(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Each composition builds a new FormFillupReportLogout from the held values and hands it
        // to the screen as its onLogout callback.
        FormFillupReportScreen(navController = navController, userName = userName, onLogout = FormFillupReportLogout(app, scope, navController))
    }
}
