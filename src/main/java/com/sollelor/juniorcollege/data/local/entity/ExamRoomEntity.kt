/*
 * Defines the Room table of exam rooms with their seat capacity, used by the seating plan.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One exam room. */
@Entity(tableName = "examRooms")
data class ExamRoomEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** Number of seats. */
    val capacity: Int,
    val isDeleted: Boolean = false,
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
)
