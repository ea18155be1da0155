/*
 * Maps a loan to its uid, for any place that expects a key selector.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

private object DocumentLoanUid : (DocumentLoanEntity) -> Any {
    override fun invoke(loan: DocumentLoanEntity): Any = loan.uid
}
