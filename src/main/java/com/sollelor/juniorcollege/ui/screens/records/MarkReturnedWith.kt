/*
 * Stores a loan as returned, setting the return date, the receiver and the update time together.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.dao.DocumentLoanDao
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

/**
 * Records the loan as returned on [on] to [by].
 */
internal suspend fun markReturnedWith(dao: DocumentLoanDao, l: DocumentLoanEntity, on: String, by: String) {
    // All other fields of the loan are carried over unchanged by copy.
    dao.upsert(l.copy(returnedDate = on, returnedTo = by, updatedAt = System.currentTimeMillis()))
}
