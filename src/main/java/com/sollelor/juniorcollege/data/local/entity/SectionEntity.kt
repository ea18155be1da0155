/*
 * Defines the Room table of sections (e.g. "A", "B") that split a class and stream.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One section. */
@Entity(tableName = "sections")
data class SectionEntity(
    @PrimaryKey(autoGenerate = true) override val id: Long = 0,
    override val name: String = "",
    /** Cross-device id. */
    val remoteId: String? = null,
) : MasterEntity
