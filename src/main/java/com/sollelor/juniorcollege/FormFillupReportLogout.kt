/*
 * Adapts logout to a callback that takes no arguments, supplying the app, scope and controller
 * fixed at construction on each call.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class FormFillupReportLogout(private val app: SollelorApp, private val scope: CoroutineScope, private val navController: NavHostController) : () -> Unit {
    override fun invoke() = logout(app, scope, navController)
}
