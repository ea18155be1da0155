/*
 * Exposes logout as a no-argument function object, forwarding its three stored constructor values
 * every time invoke runs.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class FormFillupTabLogout(private val app: SollelorApp, private val scope: CoroutineScope, private val navController: NavHostController) : () -> Unit {
    override fun invoke() = logout(app, scope, navController)
}
