/*
 * The money side of one student's fees screen.
 */
package com.sollelor.juniorcollege.ui.screens.students

/** The fee saved for a student ([totalFee] plus other [dues]) and what has been paid ([paidTotal]). */
data class FeesUiState(
    val totalFee: Double = 0.0,
    val dues: Double = 0.0,
    val paidTotal: Double = 0.0,
) {
    /** Still to pay: fee plus dues less payments (negative when overpaid). */
    val balance: Double get() = totalFee + dues - paidTotal
}
