/*
 * Leave request states are stored as plain strings, with a mapping to display labels.
 */
package com.sollelor.juniorcollege.data.local.entity

object LeaveStatus {
    const val PENDING = "PENDING"
    const val APPROVED = "APPROVED"
    const val REJECTED = "REJECTED"
    const val CANCELLED = "CANCELLED"

    /**
     * PENDING and any unrecognised string both fall to else, so "pending" shows "Waiting for
     * approval".
     */
    fun label(s: String): String = when (s) {
        APPROVED -> "Approved"
        REJECTED -> "Rejected"
        CANCELLED -> "Cancelled"
        else -> "Waiting for approval"
    }
}
