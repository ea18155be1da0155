/*
 * Draws a back-arrow icon button for the admission form that runs the caller's leave callback on
 * tap.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun AdmissionFormLeaveButton(leave: () -> Unit) {
    IconButton(onClick = { leave() }) { Icon(Icons.Default.ArrowBack, "Back") }
}
