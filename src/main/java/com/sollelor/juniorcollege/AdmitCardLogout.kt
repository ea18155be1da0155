/*
 * Turns logout into a no-argument callback, passing the three stored values each time invoke runs.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class AdmitCardLogout(private val app: SollelorApp, private val scope: CoroutineScope, private val navController: NavHostController) : () -> Unit {
    override fun invoke() = logout(app, scope, navController)
}
