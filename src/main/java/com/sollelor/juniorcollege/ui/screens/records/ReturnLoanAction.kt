/*
 * Click callback that stores its loan in the shared returning state, replacing any loan held there
 * before.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

private class ReturnLoanAction(
    private val loan: DocumentLoanEntity,
    private val returning: MutableState<DocumentLoanEntity?>
) : () -> Unit {
    override fun invoke() {
        returning.value = loan
    }
}

/** The click that opens the returned form for [loan]. */
internal fun markReturnedClick(loan: DocumentLoanEntity, returning: MutableState<DocumentLoanEntity?>): () -> Unit =
    ReturnLoanAction(loan, returning)
