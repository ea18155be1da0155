/*
 * Defines the Room table of subjects taught per stream (SCIENCE/COMMERCE/ALL), with their
 * category (MIL/COMPULSORY/ELECTIVE) and display order. Deleting sets deletedAt.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One subject. A set [deletedAt] marks it deleted (kept as a tombstone for sync). */
@Entity(tableName = "subjects")
data class SubjectEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** SCIENCE, COMMERCE or ALL. */
    val stream: String,
    /** MIL, COMPULSORY or ELECTIVE. */
    val category: String,
    /** Position in subject lists and mark sheets. */
    val sortOrder: Int,
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Epoch millis of the soft delete, or null while live. */
    val deletedAt: Long? = null,
    /** Cross-device id. */
    val remoteId: String? = null,
)
