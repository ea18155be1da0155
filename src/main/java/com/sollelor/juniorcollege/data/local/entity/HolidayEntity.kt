/*
 * One college holiday: a date and what it is for. Rows are soft-deleted.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A holiday on the college calendar. */
@Entity(tableName = "holidays", indices = [Index("date")])
data class HolidayEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** yyyy-MM-dd. */
    val date: String,
    val note: String = "",
    val isDeleted: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
