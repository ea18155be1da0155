/*
 * Shows a back-arrow icon button; tapping it pops the current destination off the caller's
 * NavController back stack, and the button keeps no state of its own.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * Navigation icon button of the class marks entry screen's top bar.
 */
@Composable
fun ClassMarksEntryScreenNavButton(navController: NavController) {
    IconButton(
        onClick = {
            // Navigate back
            navController.popBackStack()
        }
    ) {
        // The content description gives screen readers a spoken label for the icon.
        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
    }
}
