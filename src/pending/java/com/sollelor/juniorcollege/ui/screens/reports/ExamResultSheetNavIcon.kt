/*
 * Draws an icon button that navigates to the HOME route, first popping the back stack up to and
 * including any existing HOME entry.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
private fun ExamResultSheetNavIcon(navController: NavController) {
    IconButton(onClick = {
        navController.navigate(NavRoutes.HOME) {
            popUpTo(NavRoutes.HOME) {
                inclusive = true
            }
        }
    }) {
        AppIcon(AppIcons.Analytics, contentDescription = "View Reports")
    }
}
