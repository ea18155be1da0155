/*
 * The rules of the certificate handover: which originals a leaving student is given back (10th
 * certificate, +2 mark sheet, college leaving certificate, DL, KRGI Saral ID), on what date and to
 * whom, and where each one stands for a student: given, out on a Documents Out loan, still with
 * the student, pending, or not applicable.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import java.time.LocalDate

/** Certificates handed back to students who leave. */
object Handover {
    /** The statuses of students due to be given their documents. */
    val STATUSES: Set<StudentStatus> = setOf(StudentStatus.PASSED_OUT, StudentStatus.EX_REGULAR, StudentStatus.DISCONTINUED)

    /** Who collects; any other name is typed in. */
    val BY: List<String> = listOf("Self", "Father", "Mother", "Guardian")

    /** One document of the handover: its [key], its [label] and a [short] label for the cards. */
    data class Doc(val key: String, val label: String, val short: String)

    /** The documents, in the order the screen lists them. */
    val DOCS: List<Doc> = listOf(
        Doc("tenth", "10th certificate", "10th"),
        Doc("marksheet", "+2 mark sheet", "Mark sheet"),
        Doc("clc", "College leaving certificate", "CLC"),
        Doc("dl", "DL", "DL"),
        Doc("krgi", "KRGI Saral ID", "KRGI"),
    )

    /** Where a document stands. */
    enum class Kind { OK, OUT, WITH_STUDENT, PENDING, NA }

    /** A document's [kind], the [text] shown for it, and the open [loan] behind OUT/WITH_STUDENT. */
    data class State(val kind: Kind, val text: String, val loan: DocumentLoanEntity? = null)

    /** The outcome of checking a handover row before it is saved. */
    sealed class UpsertResult {
        /** The row to save. */
        data class Ok(val row: HandoverEntity) : UpsertResult()

        /** Why the row cannot be saved. */
        data class Invalid(val message: String) : UpsertResult()
    }

    /** The Documents Out types ([DocumentLoanEntity.docType]) that stand for document [key]. */
    private fun loanTypes(key: String): List<String> = when (key) {
        "tenth" -> listOf("tenth_certificate")
        else -> listOf(key)
    }

    /**
     * Where document [key] stands for student [s]: given (OK) once [row] has its date; a current
     * student's open loan is OUT and a leaving student's is WITH_STUDENT; the 10th is not
     * applicable when the college never held it ([tenthIn] false); a current student's other
     * documents are still in college (NA); anything else is PENDING.
     */
    fun state(s: StudentEntity, tenthIn: Boolean, row: HandoverEntity?, key: String, loans: List<DocumentLoanEntity>): State {
        val date = row?.let { dateOf(it, key) }.orEmpty()
        if (date.isNotBlank()) {
            val by = byOf(row!!, key)
            return State(Kind.OK, "Given ${FlexibleDate.toDisplay(date)}" + if (by.isNotBlank()) " to $by" else "")
        }
        val loan = loans.firstOrNull { it.isOpen && it.docType in loanTypes(key) }
        val leaving = s.status in STATUSES
        return when {
            loan != null && leaving -> State(Kind.WITH_STUDENT, "With student — taken ${FlexibleDate.toDisplay(loan.takenDate)}", loan)
            loan != null -> State(Kind.OUT, "Out since ${FlexibleDate.toDisplay(loan.takenDate)} (Documents Out)", loan)
            key == "tenth" && !tenthIn -> State(Kind.NA, "Not handed in at admission")
            !leaving -> State(Kind.NA, "In college")
            else -> State(Kind.PENDING, "Not given yet")
        }
    }

    /** The date document [key] was given ("" when not). */
    fun dateOf(row: HandoverEntity, key: String): String = when (key) {
        "tenth" -> row.tenthGivenDate
        "marksheet" -> row.marksheetGivenDate
        "clc" -> row.clcGivenDate
        "dl" -> row.dlGivenDate
        "krgi" -> row.krgiSaralIdGivenDate
        else -> ""
    }

    /** Who collected document [key] ("" when nobody is recorded). */
    fun byOf(row: HandoverEntity, key: String): String = when (key) {
        "tenth" -> row.tenthGivenTo
        "marksheet" -> row.marksheetGivenTo
        "clc" -> row.clcGivenTo
        "dl" -> row.dlGivenTo
        "krgi" -> row.krgiSaralIdGivenTo
        else -> ""
    }

    /** [row] with document [key] given on [date] to [by]. */
    fun givenTo(row: HandoverEntity, key: String, date: String, by: String): HandoverEntity = when (key) {
        "tenth" -> row.copy(tenthGivenDate = date, tenthGivenTo = by)
        "marksheet" -> row.copy(marksheetGivenDate = date, marksheetGivenTo = by)
        "clc" -> row.copy(clcGivenDate = date, clcGivenTo = by)
        "dl" -> row.copy(dlGivenDate = date, dlGivenTo = by)
        "krgi" -> row.copy(krgiSaralIdGivenDate = date, krgiSaralIdGivenTo = by)
        else -> row
    }

    /** The same as [givenTo]. */
    fun with(row: HandoverEntity, key: String, date: String, by: String): HandoverEntity = givenTo(row, key, date, by)

    /** The text shown for [state]. */
    fun text(state: State): String = state.text

    /**
     * Checks [row] before it is saved: no date may lie in the future, and a document without a
     * date keeps no collector. [tenthIn] (whether the college holds the 10th) does not change it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun withDocument(row: HandoverEntity, tenthIn: Boolean): UpsertResult {
        val today = LocalDate.now().toString()
        var out = row
        for (doc in DOCS) {
            val date = dateOf(out, doc.key)
            if (date > today) return UpsertResult.Invalid("${doc.label}: the date is in the future")
            if (date.isBlank()) out = givenTo(out, doc.key, "", "")
        }
        return UpsertResult.Ok(out)
    }

    /** Now, in epoch milliseconds: the stamp a saved row carries. */
    fun now(): Long = System.currentTimeMillis()
}
