/*
 * Holds four values from construction and, invoked as AnimatedContentScope content with a back
 * stack entry, composes the certificate report screen using the controller, user name and a logout
 * callback.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.reports.CertificateReportScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the certificate report destination: shows [CertificateReportScreen] wired with [logout].
 */
internal class CertificateReportDestination(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // A new CertificateReportLogout is created on every composition; because it is a function
        // object, the screen can call it like a plain lambda.
        CertificateReportScreen(navController = navController, userName = userName, onLogout = CertificateReportLogout(app, scope, navController))
    }
}
