/*
 * Defines the Room table document_loans: originals a student takes out of the office and brings
 * back, with who took and gave them, when they are due and when they came back.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Document Loan: one student + one document + one taking/returning event.
 *
 * Carries delta-sync fields:
 *   - updatedAt  → last-modified timestamp (epoch ms)
 *   - isDeleted  → soft-delete flag
 */
@Entity(tableName = "document_loans", indices = [Index("studentId"), Index("remoteId")])
data class DocumentLoanEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    /** Unique ID generated at creation time. */
    val uid: String = UUID.randomUUID().toString(),

    /** ID of the student this loan belongs to. */
    val studentId: Long,

    /** The student's admission and roll numbers when the loan was written. */
    val admissionNo: String = "",
    val rollNo: String = "",

    /** Name of the document being loaned (free-text). */
    val document: String,

    // ── Promise / taking side ─────────────────────────────────────────────

    /** Date the document left the institution. */
    val takenDate: String = "",

    /** Purpose of taking/giving the document. */
    val purpose: String = "",

    /** Name of the person who collected the document. */
    val takenBy: String = "",

    /** Name of the person who handed the document over. */
    val givenBy: String = "",

    // ── Return side ───────────────────────────────────────────────────────

    /** Expected return date. */
    val expectedReturn: String = "",

    /** Actual date the document was returned. */
    val returnedDate: String = "",

    /** Person who received the returned document back. */
    val returnedTo: String = "",

    // ── Notes ─────────────────────────────────────────────────────────────

    val notes: String = "",

    // ── Metadata ──────────────────────────────────────────────────────────

    /** Epoch-ms when this row was created. */
    val createdAt: Long = System.currentTimeMillis(),

    /** Epoch-ms of the last modification. */
    val updatedAt: Long = System.currentTimeMillis(),

    /** Soft-delete flag. */
    val isDeleted: Boolean = false,

    /** Cross-device id. */
    val remoteId: String? = null
) {
    /** Still out: not returned and not deleted. */
    val isOpen: Boolean get() = returnedDate.isBlank() && !isDeleted

    /** The document as a key: its name lower-cased with runs of other characters as "_",
     *  e.g. "Tenth Certificate" is "tenth_certificate" and "CLC" is "clc". */
    val docType: String get() = document.trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
}
