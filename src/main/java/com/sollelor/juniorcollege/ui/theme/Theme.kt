/*
 * The app's Material 3 theme: a light and a dark colour scheme built on the brand green, chosen by
 * the system setting, and the top-bar colours every screen's TopAppBar uses so that drawer screens
 * and sub screens look alike.
 */
package com.sollelor.juniorcollege.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// A darker green for text on light green containers, and that light green.
private val SollelorGreenDark = Color(0xFF0F3D20)
private val SollelorGreenLight = Color(0xFFB8E6C6)

private val LightColors = lightColorScheme(
    primary = SollelorGreen,
    onPrimary = Color.White,
    primaryContainer = SollelorGreenLight,
    onPrimaryContainer = SollelorGreenDark,
    secondary = Color(0xFF4E6354),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD0E8D5),
    onSecondaryContainer = Color(0xFF0B1F13),
    tertiary = Color(0xFF7A5900),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFDF9C),
    onTertiaryContainer = Color(0xFF261A00),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CD5AC),
    onPrimary = Color(0xFF00391A),
    primaryContainer = Color(0xFF15522B),
    onPrimaryContainer = SollelorGreenLight,
    secondary = Color(0xFFB4CCB9),
    onSecondary = Color(0xFF203527),
    secondaryContainer = Color(0xFF364B3D),
    onSecondaryContainer = Color(0xFFD0E8D5),
    tertiary = Color(0xFFF0C048),
    onTertiary = Color(0xFF402D00),
    tertiaryContainer = Color(0xFF5C4300),
    onTertiaryContainer = Color(0xFFFFDF9C),
)

/**
 * Wraps [content] in the app's MaterialTheme: the dark scheme when [darkTheme] is true (by default
 * when the system is dark), the light one otherwise.
 */
@Composable
fun SollelorTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}

/**
 * Top-bar colours for every screen: the primary colour as the bar, with title and icons in the
 * colour drawn on primary. In the dark scheme the bar takes the primary container instead, so it
 * is not a bright block on a dark screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun sollelorTopBarColors(): TopAppBarColors {
    val scheme = MaterialTheme.colorScheme
    val dark = StatusColors.dark
    val bar = if (dark) scheme.primaryContainer else scheme.primary
    val onBar = if (dark) scheme.onPrimaryContainer else scheme.onPrimary
    return TopAppBarDefaults.topAppBarColors(
        containerColor = bar,
        scrolledContainerColor = bar,
        titleContentColor = onBar,
        navigationIconContentColor = onBar,
        actionIconContentColor = onBar,
    )
}
