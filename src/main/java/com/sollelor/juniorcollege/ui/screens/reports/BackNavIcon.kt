/*
 * The top-bar pieces the report sub screens share: the back arrow, and the notice shown instead
 * of a report the user's role does not include.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.ui.nav.Routes

/**
 * The back arrow of a sub screen: goes back one screen, or to the dashboard when this screen is the
 * only one on the back stack (opened from a notification, say).
 */
@Composable
fun BackNavIcon(navController: NavController) {
    IconButton(onClick = {
        if (!navController.popBackStack()) navController.navigate(Routes.HOME)
    }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/** Fills the screen with [message], centred, in place of a report the user may not see. */
@Composable
fun AccessDenied(message: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            "🔒 $message",
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
