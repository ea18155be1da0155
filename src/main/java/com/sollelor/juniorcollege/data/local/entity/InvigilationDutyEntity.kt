/*
 * One invigilation duty: a member of staff watching one room for one exam sitting.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A member of staff on duty in one exam room for one sitting. */
@Entity(tableName = "invigilation_duties", indices = [Index("examName")])
data class InvigilationDutyEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val examName: String = "",
    /** Day of the sitting, yyyy-MM-dd. */
    val date: String = "",
    /** Sitting of the day, e.g. "Morning". */
    val session: String = "",
    val roomName: String = "",
    val staffId: Long = 0,
    val staffName: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val remoteId: String? = null,
)
