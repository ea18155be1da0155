/*
 * One message broadcast to staff, with the state of its push notification ("sent" once pushed).
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** A message to all staff. */
@Entity(tableName = "staff_messages", indices = [Index("createdAt")])
data class StaffMessageEntity(
    @PrimaryKey val uid: String = UUID.randomUUID().toString(),
    val title: String = "",
    val body: String = "",
    /** Full name of the sender. */
    val sentBy: String = "",
    /** "" until pushed, then "sent" (or "failed"). */
    val pushStatus: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val remoteId: String? = null,
)
