/*
 * Running count of invigilation duties per member of staff, used to share duties fairly across
 * exams.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** How many invigilation duties one member of staff has done. */
@Entity(tableName = "invigilation_counts")
data class InvigilationCountEntity(
    @PrimaryKey val staffId: Long,
    val staffName: String = "",
    val duties: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
