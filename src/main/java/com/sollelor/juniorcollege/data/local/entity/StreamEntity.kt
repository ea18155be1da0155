/*
 * Defines the Room table of streams (e.g. Science, Commerce), each under a course.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One stream; [courseId] is the course it belongs to (0 when none). */
@Entity(tableName = "streams")
data class StreamEntity(
    @PrimaryKey(autoGenerate = true) override val id: Long = 0,
    override val name: String = "",
    val courseId: Long = 0,
    /** Cross-device id. */
    val remoteId: String? = null,
) : MasterEntity {
    /** Label shown in pickers. */
    val displayName: String get() = name
}
