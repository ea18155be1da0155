/*
 * The rules of the "Documents out" register: originals the college holds that a student takes out
 * for a while (Aadhaar update, scholarship, admission elsewhere) and brings back. A loan is out
 * until its returned date is set, and overdue once its to-bring-back date has passed.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

/** Originals lent to students. */
object DocumentsOut {
    /** Where a loan stands on a given day. */
    enum class State { OUT, OVERDUE, RETURNED }

    /** The documents offered in the dialog; any other name is typed in. */
    val DOCS: List<String> = listOf("Tenth Certificate", "Marksheet", "Migration", "CLC", "Conduct Certificate")

    /** Who took the document; any other name is typed in. */
    val BY: List<String> = listOf("Self", "Father", "Mother", "Guardian")

    /** RETURNED once a returned date is set; OVERDUE when the bring-back date is before [todayIso]. */
    fun state(loan: DocumentLoanEntity, todayIso: String): State = when {
        loan.returnedDate.isNotBlank() -> State.RETURNED
        loan.expectedReturn.isNotBlank() && loan.expectedReturn < todayIso -> State.OVERDUE
        else -> State.OUT
    }

    /** A blank [due] date is fine; otherwise it may not be before [taken] (both yyyy-MM-dd). */
    fun dueValid(due: String, taken: String): Boolean = due.isBlank() || taken.isBlank() || due >= taken

    /** The loan of [doc] that [studentId] still has out, other than the one with [exceptUid]. */
    fun alreadyOut(all: List<DocumentLoanEntity>, studentId: Long, doc: String, exceptUid: String?): DocumentLoanEntity? =
        all.firstOrNull {
            it.studentId == studentId && it.isOpen && it.uid != exceptUid &&
                it.document.trim().equals(doc.trim(), ignoreCase = true)
        }
}
