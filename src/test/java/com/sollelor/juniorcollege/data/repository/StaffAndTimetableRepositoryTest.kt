/*
 * Checks, through the repositories SollelorApp hands out, staff attendance for a day (a second
 * save of a day replaces the first mark; leave marks saved as an approved leave saves them can be
 * cleared while roll-call marks stay) and the timetable settings (set, then observed).
 */
package com.sollelor.juniorcollege.data.repository

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus.ABSENT
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus.LEAVE
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus.PRESENT
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffAndTimetableRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun staffAttendanceForADay() = runBlocking {
        val repo = app.staffAttendanceRepository
        repo.saveAttendance(listOf(
            StaffAttendanceEntity(staffId = 1, date = "2025-06-02", status = PRESENT),
            StaffAttendanceEntity(staffId = 2, date = "2025-06-02", status = PRESENT),
        ))
        // Saving the day again, with fresh rows as the roll-call builds them, keeps one row each.
        repo.saveAttendance(listOf(StaffAttendanceEntity(staffId = 1, date = "2025-06-02", status = ABSENT, note = "Not checked in")))
        assertEquals(
            listOf(1L to ABSENT, 2L to PRESENT),
            repo.observeForDate("2025-06-02").first().map { it.staffId to it.status }.sortedBy { it.first },
        )
        assertEquals("Not checked in", repo.find(1, "2025-06-02")!!.note)

        // Leave marks as an approved leave writes them (over a roll-call mark too), then cleared.
        repo.saveAttendance(listOf("2025-06-02", "2025-06-03").map {
            StaffAttendanceEntity(0L, 2, it, LEAVE, "Leave: fever", source = "LEAVE")
        })
        assertEquals(LEAVE, repo.observeDay("2025-06-02").first().single { it.staffId == 2L }.status)
        app.database.staffAttendanceDao().deleteLeaveMarks(2, "2025-06-01", "2025-06-30")
        assertEquals(null, repo.find(2, "2025-06-03"))
        assertEquals(listOf(1L), repo.observeForDate("2025-06-02").first().map { it.staffId })
    }

    @Test fun timetableSettingsSetThenObserved() = runBlocking {
        val repo = app.timetableRepository
        assertEquals("", repo.observeSetting("timetable:bells").first())
        repo.setSetting("timetable:bells", "{\"MON\":1}")
        repo.setSetting("records:lock_before", "2025-04-01")
        repo.setSetting("records:lock_before", "")
        assertEquals("{\"MON\":1}", repo.observeSetting("timetable:bells").first())
        assertEquals("", repo.observeSetting("records:lock_before").first())
        assertEquals(null, repo.observeLayoutJson().first())
    }
}
