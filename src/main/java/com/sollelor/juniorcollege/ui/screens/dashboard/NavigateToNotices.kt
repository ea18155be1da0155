/*
 * Wraps a NavController as a no-argument function, so a click handler can open the "notices"
 * route.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

class NavigateToNotices(val navController: androidx.navigation.NavController) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke(): kotlin.Unit {
        navController.navigate(
            route = "notices"
        )
    }
}
