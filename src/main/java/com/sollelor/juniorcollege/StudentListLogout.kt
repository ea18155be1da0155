package com.sollelor.juniorcollege

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Makes logout usable as a () -> Unit, so each invoke calls it with the stored app, scope and
 * controller.
 */
internal class StudentListLogout(private val app: SollelorApp, private val scope: CoroutineScope, private val navController: NavHostController) : () -> Unit {
    override fun invoke() = logout(app, scope, navController)
}
