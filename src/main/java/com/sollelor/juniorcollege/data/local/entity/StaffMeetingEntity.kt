/*
 * One staff meeting: its date, title and notes (agenda, decisions). Rows are soft-deleted and
 * carry a remoteId for sync.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** A meeting of the staff. */
@Entity(tableName = "staff_meetings", indices = [Index("date")])
data class StaffMeetingEntity(
    @PrimaryKey val uid: String = UUID.randomUUID().toString(),
    /** Day of the meeting, yyyy-MM-dd. */
    val date: String = "",
    val title: String = "",
    val notes: String = "",
    /** Name of the user who recorded it. */
    val createdBy: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val remoteId: String? = null,
)
