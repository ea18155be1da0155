/*
 * Defines the Room table of batches; a batch is named by its years, e.g. "2024-26".
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One batch of students admitted together. */
@Entity(tableName = "batches")
data class BatchEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    /** Cross-device id. */
    val remoteId: String? = null,
) {
    /** Label shown in pickers. */
    val displayName: String get() = name
}
