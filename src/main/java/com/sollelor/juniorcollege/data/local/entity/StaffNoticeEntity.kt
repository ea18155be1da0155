/*
 * One notice issued to staff: reference number, date, audience, subject, body and the signer,
 * as printed on the notice PDF.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** A notice addressed to staff. */
@Entity(tableName = "staff_notices")
data class StaffNoticeEntity(
    @PrimaryKey val uid: String = UUID.randomUUID().toString(),
    val refNo: String = "",
    /** Date of issue, yyyy-MM-dd. */
    val date: String = "",
    /** Who the notice is for, e.g. "All teaching staff". */
    val audience: String = "",
    val subject: String = "",
    val body: String = "",
    val signerName: String = "",
    val signerTitle: String = "",
    val createdBy: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val remoteId: String? = null,
)
