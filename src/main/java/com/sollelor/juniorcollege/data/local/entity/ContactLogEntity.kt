/*
 * One contact with a student's family: channel, date, reason, note, who made it, and an optional
 * follow-up date that is ticked off when done.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** A logged contact with a student's parents. */
@Entity(tableName = "contact_logs", indices = [Index("studentId"), Index("followUpDate")])
data class ContactLogEntity(
    @PrimaryKey val uid: String = UUID.randomUUID().toString(),
    val studentId: Long,
    /** A [ContactChannel] code. */
    val channel: String = ContactChannel.CALL,
    /** Day of the contact, yyyy-MM-dd. */
    val contactDate: String = "",
    val reason: String = "",
    val note: String = "",
    val createdBy: String = "",
    /** Day to follow up, yyyy-MM-dd; blank when none. */
    val followUpDate: String = "",
    val followUpDone: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val remoteId: String? = null,
)
