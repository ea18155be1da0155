/*
 * One leave request of a member of staff: the date range, the leave type, the reason, and the
 * decision (status, who decided and when). Status values are the strings in LeaveStatus.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A staff leave request and its decision. */
@Entity(tableName = "leave_requests", indices = [Index("staffId"), Index("remoteId")])
data class LeaveRequestEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Local staff id; null when the request came without a staff record. */
    val staffId: Long? = null,
    val staffName: String = "",
    /** First day of leave, yyyy-MM-dd. */
    val fromDate: String = "",
    /** Last day of leave, yyyy-MM-dd. */
    val toDate: String = "",
    /** "CL" (casual), "ML" (medical) or "OTHER". */
    val leaveType: String = "CL",
    val reason: String = "",
    /** One of the [LeaveStatus] strings. */
    val status: String = LeaveStatus.PENDING,
    /** Name of the user who applied. */
    val requestedBy: String = "",
    /** Name of the user who approved or rejected; blank while pending. */
    val decidedBy: String = "",
    /** Time of the decision (epoch ms); 0 while pending. */
    val decidedAt: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val remoteId: String? = null,
)
