package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

/**
 * Click callback that stores its loan in the shared editing state, replacing any loan held there
 * before.
 */
private class EditLoanAction(
    private val loan: DocumentLoanEntity,
    private val editing: MutableState<DocumentLoanEntity?>
) : () -> Unit {
    override fun invoke() {
        editing.value = loan
    }
}

/** The click that opens [loan] in the loan dialog. */
internal fun editLoanClick(loan: DocumentLoanEntity, editing: MutableState<DocumentLoanEntity?>): () -> Unit =
    EditLoanAction(loan, editing)
