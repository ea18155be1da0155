/*
 * Stamps a loan with the current time and writes it through the DAO.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.dao.DocumentLoanDao
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

/**
 * Writes the loan, stamping the time of the update.
 */
internal suspend fun saveLoan(dao: DocumentLoanDao, row: DocumentLoanEntity) {
    // The caller's row object is left as it was; only the copy carries the new updatedAt.
    dao.upsert(row.copy(updatedAt = System.currentTimeMillis()))
}
