/*
 * The app's named colours: the brand green and gold, and the fixed result colours that screens use
 * directly (pass/fail, totals, exam labels). Colours that must follow a dark theme live in
 * StatusColors instead; these stay the same in both schemes.
 */
package com.sollelor.juniorcollege.ui.theme

import androidx.compose.ui.graphics.Color

/** The brand green: top bars, primary buttons, selected chips. */
val SollelorGreen = Color(0xFF1F6B3A)

/** The brand gold: the short-name badge beside the college name. */
val sollelorGold = Color(0xFFE8B93B)

/** Good results and gains (passes, improvements, toppers). */
val SuccessGreen = Color(0xFF2E7D32)

/** Poor results and drops (averages below the pass line, falls). */
val DangerRed = Color(0xFFC62828)

/** A result that meets the pass rule on a result sheet. */
val ComplianceGreen = Color(0xFF1B7F3B)

/** Totals on mark sheets. */
val TotalOrange = Color(0xFFE65100)

/** The exam-name label above a student's marks. */
val ExamChip = Color(0xFF6A1B9A)
