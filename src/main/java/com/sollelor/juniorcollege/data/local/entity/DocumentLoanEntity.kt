package com.sollelor.juniorcollege.data.local.entity

import java.util.UUID

/**
 * Document Loan: one student + one document + one taking/returning event.
 *
 * Carries delta-sync fields:
 *   - updatedAt  → last-modified timestamp (epoch ms)
 *   - isDeleted  → soft-delete flag
 */
data class DocumentLoanEntity(
    val id: Long = 0,

    /** Unique ID generated at creation time. */
    val uid: String = UUID.randomUUID().toString(),

    /** ID of the student this loan belongs to. */
    val studentId: Long,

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
    val returnedOn: String = "",

    /** Person who received the returned document back. */
    val receivedBy: String = "",

    // ── Notes ─────────────────────────────────────────────────────────────

    val notes: String = "",

    // ── Metadata ──────────────────────────────────────────────────────────

    /** Epoch-ms when this row was created. */
    val createdAt: Long = System.currentTimeMillis(),

    /** Epoch-ms of the last modification. */
    val updatedAt: Long = System.currentTimeMillis(),

    /** Soft-delete flag. */
    val isDeleted: Boolean = false
)
