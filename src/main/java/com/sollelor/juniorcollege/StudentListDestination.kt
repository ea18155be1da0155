/*
 * Stores four values from construction and, when invoked with an AnimatedContentScope receiver,
 * reads the optional filter argument from the back stack entry before composing the student list
 * screen.
 */
package com.sollelor.juniorcollege

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sollelor.juniorcollege.ui.screens.students.StudentListScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the student list destination: shows [StudentListScreen] wired with [logout].
 */
internal class StudentListDestination(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or a missing filter key gives "all". For example, filter
        // "pending" stays "pending", while an entry without one yields "all".
        val filter = backStackEntry.arguments?.getString("filter") ?: "all"
        // The filter string is passed through unchanged, and the logout callback is rebuilt on
        // each composition.
        StudentListScreen(navController = navController, userName = userName, filter = filter, onLogout = StudentListLogout(app, scope, navController))
    }
}
