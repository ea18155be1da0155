/*
 * Supplies status colors that follow whichever MaterialTheme is in scope where they are read.
 * Every getter calls `dark`, which reads the current scheme's surface, and then picks one of two
 * fixed ARGB literals. Nothing is cached, so the values change as soon as the theme does. They can
 * only be read inside composition, because they read MaterialTheme.
 */
package com.sollelor.juniorcollege.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// ─── Status colors with dark-variant swap ────────────────────────────────────────
//
// Each color has a light and a dark variant. Which one applies comes from
// `MaterialTheme.colorScheme.surface.luminance()`, so no extra boolean has to be
// passed around.
object StatusColors {

    /** True when the current scheme's surface is dark. */
    val dark: Boolean
        /**
         * The cut-off is 0.5 on relative luminance: a white surface (1.0) gives false and a black
         * one (0.0) gives true, while exactly 0.5 counts as light. ReadOnlyComposable fits because
         * only composition locals are read here.
         */
        @Composable @ReadOnlyComposable
        get() = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    /** Positive status. */
    val good: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFF7DD88C else 0xFF1B7F3B)

    /** Negative status. */
    val bad: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFFFF8A80 else 0xFFA50E0E)

    /** Warning status. */
    val warn: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFFF0B44C else 0xFF8A5A00)

    /** Exam status. */
    val exam: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFFD7A6F0 else 0xFF6A1B9A)

    /** Break line. */
    val breakLine: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFFC79A2A else 0xFFE0A800)

    /** Bad soft background */
    val badBg: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFF4A1F1F else 0xFFFBD5D5)

    /** Bad on soft background */
    val onBadBg: Color
        /**
         * In the light scheme this reuses bad's literal, so bad and onBadBg coincide there.
         */
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFFFFDAD6 else 0xFFA50E0E)

    /** Warn soft background */
    val warnBg: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFF3F3214 else 0xFFFFF3D6)

    /** Warn on soft background */
    val onWarnBg: Color
        /**
         * Likewise, the light onWarnBg equals warn, and the light onExamBg equals exam.
         */
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFFFFE08A else 0xFF8A5A00)

    /** Exam soft background */
    val examBg: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFF3A2348 else 0xFFF1E6F7)

    /** Exam on soft background */
    val onExamBg: Color
        @Composable @ReadOnlyComposable
        get() = Color(if (dark) 0xFFEBD3F8 else 0xFF6A1B9A)
}
