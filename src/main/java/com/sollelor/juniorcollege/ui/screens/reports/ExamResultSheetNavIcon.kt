/*
 * Draws an icon button that navigates to the HOME route, first popping the back stack up to and
 * including any existing HOME entry.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.sollelor.juniorcollege.ui.components.AppIcon
import com.sollelor.juniorcollege.ui.components.AppIcons
import com.sollelor.juniorcollege.ui.nav.Routes

@Composable
private fun ExamResultSheetNavIcon(navController: NavController) {
    IconButton(onClick = {
        navController.navigate(Routes.HOME) {
            popUpTo(Routes.HOME) {
                inclusive = true
            }
        }
    }) {
        AppIcon(AppIcons.Analytics, contentDescription = "View Reports")
    }
}
