/*
 * Defines the Room table of classes (e.g. "First Year", "Second Year").
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One class. [hasStreams] tells whether its students are split by stream. */
@Entity(tableName = "classes")
data class ClassEntity(
    @PrimaryKey(autoGenerate = true) override val id: Long = 0,
    override val name: String = "",
    val hasStreams: Boolean = true,
    /** Cross-device id. */
    val remoteId: String? = null,
) : MasterEntity {
    /** Label shown in pickers. */
    val displayName: String get() = name
}
