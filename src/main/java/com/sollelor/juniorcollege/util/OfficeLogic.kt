/*
 * Rules of staff leave: the working days a leave covers (Sundays and holidays are not counted),
 * whether two leaves overlap, and the deciding of a request. Approving saves the decision, marks
 * the staff member as on LEAVE in staff attendance for each working day, schedules the staff
 * message that announces the leave on its first day and tells the applicant; rejecting an
 * approved leave takes those marks and that message back.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveStatus
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.repository.MessageRepository
import java.time.DayOfWeek
import java.time.LocalDate

/** Leave rules and decisions. */
object OfficeLogic {

    /** What deciding a leave writes: the request, the holidays it skips and staff attendance. */
    interface OfficeDb {
        /** Saves the decided request. */
        suspend fun saveLeave(l: LeaveRequestEntity)
        /** Dates (yyyy-MM-dd) of the holidays in force. */
        suspend fun holidayDates(): Set<String>
        /** Marks [staffId] as on leave on each of [dates], with [note]. */
        suspend fun markLeave(staffId: Long, dates: List<String>, note: String)
        /** Removes the leave marks of [staffId] from [from] to [to] (inclusive). */
        suspend fun clearLeave(staffId: Long, from: String, to: String)
    }

    /** A staff message to appear at time [at] (epoch ms), kept under [uid] so it can be withdrawn. */
    data class ScheduledMessage(val uid: String, val title: String, val body: String, val at: Long)

    /** Each day from [fromIso] to [toIso] (yyyy-MM-dd, inclusive) that is neither a Sunday nor in [holidays]. */
    fun leaveDates(fromIso: String, toIso: String, holidays: Set<String>): List<String> {
        val from = parse(fromIso) ?: return emptyList()
        val to = parse(toIso) ?: return emptyList()
        val out = ArrayList<String>()
        var d = from
        while (!d.isAfter(to)) {
            val iso = d.toString()
            if (d.dayOfWeek != DayOfWeek.SUNDAY && iso !in holidays) out += iso
            d = d.plusDays(1)
        }
        return out
    }

    /** Whether the ranges [aFrom]–[aTo] and [bFrom]–[bTo] (yyyy-MM-dd, inclusive) share a day. */
    fun overlaps(aFrom: String, aTo: String, bFrom: String, bTo: String): Boolean = aFrom <= bTo && bFrom <= aTo

    /**
     * Decides [l] with [status] (APPROVED or REJECTED) as [decidedBy]. An approval of a request
     * linked to a staff record marks its working days as LEAVE through [db] and schedules [sched]
     * with [msgs]; rejecting a request that was approved clears those marks and withdraws the
     * message [clearSched]. The applicant, when among the active logins in [staff], gets a staff
     * message with the decision. Returns the number of days marked.
     */
    suspend fun decideLeaveAuto(
        l: LeaveRequestEntity,
        status: String,
        decidedBy: String,
        db: OfficeDb,
        msgs: MessageRepository,
        staff: List<UserEntity>,
        sched: ScheduledMessage,
        clearSched: String,
    ): Int {
        db.saveLeave(l.copy(status = status, decidedBy = decidedBy, decidedAt = System.currentTimeMillis()))
        val days = leaveDates(l.fromDate, l.toDate, db.holidayDates())
        var marked = 0
        val staffId = l.staffId
        if (status == LeaveStatus.APPROVED) {
            if (staffId != null) {
                db.markLeave(staffId, days, "Leave: ${l.reason}".take(200))
                marked = days.size
            }
            msgs.schedule(sched, decidedBy)
        } else if (l.status == LeaveStatus.APPROVED) {
            if (staffId != null) db.clearLeave(staffId, l.fromDate, l.toDate)
            msgs.cancel(clearSched)
        }
        val applicant = staff.firstOrNull { u ->
            u.isActive && listOf(l.requestedBy, l.staffName).any { n ->
                n.isNotBlank() && (u.username.equals(n.trim(), true) || u.fullName.equals(n.trim(), true))
            }
        }
        if (applicant != null) {
            val word = if (status == LeaveStatus.APPROVED) "approved" else "rejected"
            msgs.send(
                "Leave $word",
                "${applicant.fullName.ifBlank { applicant.username }}: your leave from ${l.fromDate} to ${l.toDate} " +
                    "(${days.size} working day(s)) was $word by $decidedBy.",
                decidedBy,
            )
        }
        return marked
    }

    private fun parse(iso: String): LocalDate? = try { LocalDate.parse(iso.trim()) } catch (e: Exception) { null }
}
