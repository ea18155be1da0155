/*
 * Records the same document handover for a batch of students and closes each student's open loan
 * of that document, giving all written rows one update time.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.dao.DocumentLoanDao
import com.sollelor.juniorcollege.data.local.dao.HandoverDao
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.Handover

internal suspend fun saveHandovers(
    chosen: List<StudentEntity>, key: String, dao: HandoverDao,
    byStudent: Map<Long, HandoverEntity>, date: String, by: String,
    tenthIn: Set<Long>, loansBy: Map<Long, DocumentLoanEntity>, loanDao: DocumentLoanDao
) {
    // Set a document's handover for each student and keep any issued loan in step.
    val now = System.currentTimeMillis()
    // Position of the document in Handover.DOCS, used to pick its state from handoverStates.
    val slot = Handover.DOCS.indexOfFirst { it.key == key }
    for (s in chosen) {
        // A student with no handover row yet starts from a fresh one.
        val next = byStudent[s.id] ?: HandoverEntity(studentId = s.id)
        dao.upsert(Handover.with(next, key, date, by).copy(updatedAt = now))
        // Close the loan of this document, if one is open.
        handoverStates(tenthIn, byStudent, loansBy, s)[slot].loan?.let {
            // The loan is marked returned on the handover date with a fixed note.
            loanDao.upsert(it.copy(returnedDate = date, notes = "Kept by the student at handover", updatedAt = now))
        }
    }
}
