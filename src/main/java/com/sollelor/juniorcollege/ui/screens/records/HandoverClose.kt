/*
 * Saves a handover row and marks the given loans returned, stamping all of them with one shared
 * update time.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.dao.DocumentLoanDao
import com.sollelor.juniorcollege.data.local.dao.HandoverDao
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity

internal suspend fun closeHandover(
    dao: HandoverDao, row: HandoverEntity,
    close: List<Pair<DocumentLoanEntity, String>>, loanDao: DocumentLoanDao
) {
    // Persist the handover row first, then close each listed loan on its date.
    val now = System.currentTimeMillis()
    dao.upsert(row.copy(updatedAt = now))
    // Each pair gives a loan and the date it is marked returned; an empty list updates only the
    // handover. The handover note is added after any notes the loan already has.
    close.forEach { (l, date) ->
        val notes = listOf(l.notes, "Kept by the student at handover").filter { it.isNotBlank() }.joinToString("\n")
        loanDao.upsert(l.copy(returnedDate = date, notes = notes, updatedAt = now))
    }
}
