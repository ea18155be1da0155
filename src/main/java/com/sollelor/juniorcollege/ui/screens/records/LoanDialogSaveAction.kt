/*
 * Checks the loan dialog's form and either posts one error message or builds a loan for onSave. It
 * reads the dialog's states, resolves the "OTHER" choices to the typed text, and runs the checks
 * in a fixed order. It clears the error when all checks pass, and then saves.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.DocumentsOut

/**
 * Save action of the loan dialog: shows the first problem with the form, or else hands the
 * filled-in loan to [onSave].
 */
internal class LoanDialogSaveAction(
    private val onSave: (DocumentLoanEntity) -> Unit,
    private val loan: DocumentLoanEntity?,
    private val studentDelegate: MutableState<StudentEntity?>,
    private val docDelegate: MutableState<String>,
    private val docOtherDelegate: MutableState<String>,
    private val byDelegate: MutableState<String>,
    private val byOtherDelegate: MutableState<String>,
    private val all: List<DocumentLoanEntity>,
    private val takenDelegate: MutableState<String>,
    private val givenByDelegate: MutableState<String>,
    private val dueDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val purposeDelegate: MutableState<String>,
    private val notesDelegate: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        val s = studentDelegate.value
        // When "OTHER" is chosen, the typed text is used after trimming, so typing only spaces
        // leaves doc blank and fails the document check.
        val doc = if (docDelegate.value == "OTHER") docOtherDelegate.value.trim() else docDelegate.value
        val by = if (byDelegate.value == "OTHER") byOtherDelegate.value.trim() else byDelegate.value
        // The check runs only once a student is picked. It gets the edited loan's uid, or null
        // when a new loan is being added.
        val dup = s?.let { DocumentsOut.alreadyOut(all, it.id, doc, loan?.uid) }
        val take = takenDelegate.value
        val due = dueDelegate.value
        // Only the first failing check is shown. For example, with no student and no document, the
        // message is "Pick the student" alone.
        errorDelegate.value = when {
            s == null -> "Pick the student"
            doc.isBlank() -> "Which document?"
            take.isBlank() -> "Date taken"
            by.isBlank() -> "Who took it?"
            givenByDelegate.value.isBlank() -> "Which staff gave it?"
            // The dates are compared as strings, so the order is right only when both use the same
            // sortable format. A blank due date skips this check.
            due.isNotBlank() && due < take -> "The return date is before the date taken"
            dup != null -> "$doc is already out since ${displayDate(dup.takenDate)} — mark that one returned first"
            else -> ""
        }
        // A blank error means every check passed, including the student check. The s != null test
        // lets s be used as non-null below.
        if (errorDelegate.value.isBlank() && s != null) {
            // When editing, the existing loan keeps its uid and every field not listed in the
            // copy. When adding, a fresh entity is built from the student and the document first.
            val l = loan ?: DocumentLoanEntity(studentId = s.id, document = doc)
            onSave(l.copy(
                studentId = s.id,
                document = doc,
                takenDate = take,
                purpose = purposeDelegate.value.trim(),
                takenBy = by,
                givenBy = givenByDelegate.value.trim(),
                expectedReturn = due,
                notes = notesDelegate.value.trim(),
            ))
        }
    }
}
