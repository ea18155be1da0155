/*
 * Checks the leave rules: the working days of a leave (Sundays and holidays skipped), overlapping
 * ranges, and deciding a request through the app's repositories: approval marks the staff member
 * on LEAVE for each working day, sets the announcing staff message and tells the applicant;
 * rejecting it afterwards takes the marks and the message back.
 */
package com.sollelor.juniorcollege.util

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfficeLogicTest {

    @Test fun leaveDatesSkipSundaysAndHolidaysAndRangesOverlap() {
        // 2025-06-07 is a Saturday, 06-08 a Sunday.
        assertEquals(listOf("2025-06-07", "2025-06-10"), OfficeLogic.leaveDates("2025-06-07", "2025-06-10", setOf("2025-06-09")))
        // A reversed or blank range gives no dates.
        assertEquals(emptyList<String>(), OfficeLogic.leaveDates("2025-06-10", "2025-06-07", emptySet()))
        assertEquals(emptyList<String>(), OfficeLogic.leaveDates("", "2025-06-07", emptySet()))
        // Ranges include both ends. Sharing one day counts as an overlap, and so does lying inside
        // another range. Ending the day before the other starts does not.
        assertTrue(OfficeLogic.overlaps("2025-06-01", "2025-06-05", "2025-06-05", "2025-06-09"))
        assertTrue(OfficeLogic.overlaps("2025-06-03", "2025-06-04", "2025-06-01", "2025-06-09"))
        assertFalse(OfficeLogic.overlaps("2025-06-01", "2025-06-04", "2025-06-05", "2025-06-09"))
    }

    @Test fun approvalMarksLeaveDaysAndRejectionTakesThemBack() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SollelorApp>()
        // Uses the real app database and repositories, so holidays and marks are read back from
        // storage.
        val db = app.database
        // The holiday is saved in the database, which is where the approval path finds it in order
        // to skip 06-09.
        db.calendarDao().upsertHoliday(HolidayEntity(date = "2025-06-09"))
        // A manual mark inside the range is replaced by the leave, one outside stays.
        app.staffAttendanceRepository.saveAttendance(listOf(
            StaffAttendanceEntity(staffId = 5, date = "2025-06-10", status = StaffAttendanceStatus.PRESENT),
            StaffAttendanceEntity(staffId = 5, date = "2025-06-11", status = StaffAttendanceStatus.PRESENT),
        ))
        val office = app.officeRepository
        // The leave runs from 06-07 to 06-10 for staff 5. requestedBy names the applicant's
        // username, the same one given in users below.
        office.saveLeave(LeaveRequestEntity(staffId = 5, staffName = "Asha Rao", fromDate = "2025-06-07", toDate = "2025-06-10",
            reason = "Family function", requestedBy = "asha"))
        // The stored row, now carrying its id, is the one that gets decided.
        val l = office.observeLeaves().first().single()
        val users = listOf(UserEntity(username = "asha", fullName = "Asha Rao"))
        // decide wires OfficeLogic to the repository's database view, the message repository, the
        // staff list, and the schedule and clear callbacks built for this leave.
        suspend fun decide(l: LeaveRequestEntity, status: String) = OfficeLogic.decideLeaveAuto(
            l, status, "Principal", db = office.asOfficeDb(), msgs = app.messageRepo, staff = users,
            sched = office.scheduleLeaveMessage(l), clearSched = office.clearScheduledLeaveMessage(l.id),
        )

        // Approval returns the number of working days marked: 06-07 and 06-10.
        assertEquals(2, decide(l, "APPROVED"))
        val approved = office.observeLeaves().first().single()
        assertEquals("APPROVED" to "Principal", approved.status to approved.decidedBy)
        val marks = db.staffAttendanceDao().getAllForSync().sortedBy { it.date }
        // The PRESENT mark on 06-10 is overwritten by LEAVE. The 06-11 mark lies outside the range
        // and stays.
        assertEquals(listOf("2025-06-07" to StaffAttendanceStatus.LEAVE, "2025-06-10" to StaffAttendanceStatus.LEAVE,
            "2025-06-11" to StaffAttendanceStatus.PRESENT), marks.map { it.date to it.status })
        // The leave mark's note is the reason after "Leave: ".
        assertEquals("Leave: Family function", marks.first().note)
        val msgs = db.staffCommsDao().observeMessages().first()
        // Approval adds the staff-wide "On leave" message and the "Leave approved" notice.
        assertEquals(setOf("On leave: Asha Rao", "Leave approved"), msgs.map { it.title }.toSet())

        // Rejection is applied to the approved row, so it undoes the earlier approval.
        decide(approved, "REJECTED")
        // The leave marks are deleted, not set back, so only the 06-11 mark is left.
        assertEquals(listOf("2025-06-11"), db.staffAttendanceDao().getAllForSync().map { it.date })
        // The "On leave" message is withdrawn, the approval notice stays and a rejection notice is
        // added.
        assertEquals(setOf("Leave approved", "Leave rejected"), db.staffCommsDao().observeMessages().first().map { it.title }.toSet())
    }
}
