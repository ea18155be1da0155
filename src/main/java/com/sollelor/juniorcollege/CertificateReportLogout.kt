/*
 * Lets logout serve as a no-argument callback by storing its three arguments and passing them on
 * every invoke.
 */
package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class CertificateReportLogout(private val app: SollelorApp, private val scope: CoroutineScope, private val navController: NavHostController) : () -> Unit {
    override fun invoke() = logout(app, scope, navController)
}
