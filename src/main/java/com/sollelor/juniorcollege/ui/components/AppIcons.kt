/*
 * The icons toolbar buttons use by meaning (analytics, a PDF, export, share, message), so a screen
 * names what the button does and the picture is chosen here once.
 */
package com.sollelor.juniorcollege.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons by meaning. */
object AppIcons {
    /** Analysis or ranking. */
    val Analytics: ImageVector get() = Icons.Filled.Analytics
    /** A register or chart. */
    val BarChart: ImageVector get() = Icons.Filled.BarChart
    /** A PDF document. */
    val FilePdf: ImageVector get() = Icons.Filled.PictureAsPdf
    /** Export to a file. */
    val Export: ImageVector get() = Icons.Filled.SaveAlt
    /** Share through another app. */
    val Share: ImageVector get() = Icons.Filled.Share
    /** Send a message. */
    val Message: ImageVector get() = Icons.AutoMirrored.Filled.Message
}

/** Draws [icon] with [contentDescription] for screen readers, in the current content colour by default. */
@Composable
fun AppIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(icon, contentDescription, modifier, tint)
}
