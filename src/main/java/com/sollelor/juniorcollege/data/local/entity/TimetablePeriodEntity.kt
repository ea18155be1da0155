/*
 * One period of the college day, by number, with its label and bell times.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A period slot of the timetable. */
@Entity(tableName = "timetable_periods", indices = [Index(value = ["number"], unique = true)])
data class TimetablePeriodEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** 1 for the first period of the day. */
    val number: Int,
    val label: String = "",
    /** Start time, HH:mm; blank when not set. */
    val startTime: String = "",
    /** End time, HH:mm; blank when not set. */
    val endTime: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
)
