/*
 * A request that needs an administrator's review: deleting a row of some table, or (with
 * tableName "password_reset") resetting a user's password, where rowId holds the username. The
 * review sets status to RESOLVED or DISMISSED and records who reviewed it and when.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** A request waiting for (or having had) an administrator's review. */
@Entity(tableName = "delete_requests")
data class DeleteRequestEntity(
    @PrimaryKey val uid: String = UUID.randomUUID().toString(),
    /** Table of the row to delete, or "password_reset". */
    val tableName: String = "",
    /** Id of that row (a uid or remoteId), or the username for a password reset. */
    val rowId: String = "",
    /** What the row is, readable, e.g. "Staff: A. Rao". */
    val label: String = "",
    val reason: String = "",
    val requestedBy: String = "",
    /** Time of the request, epoch ms. */
    val requestedAt: Long = System.currentTimeMillis(),
    /** "PENDING", "RESOLVED" or "DISMISSED". */
    val status: String = "PENDING",
    val reviewedBy: String = "",
    val reviewedAt: Long = 0,
    val isDeleted: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
