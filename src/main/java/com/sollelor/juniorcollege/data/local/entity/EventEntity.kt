/*
 * One college event: a title, the day it happens and what it is about. Rows are soft-deleted.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A college event on the calendar. */
@Entity(tableName = "events", indices = [Index("eventDate")])
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    /** yyyy-MM-dd. */
    val eventDate: String = "",
    val details: String = "",
    val isDeleted: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
