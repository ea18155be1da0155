/*
 * Checks, through the repositories SollelorApp hands out, the attendance day and window totals the
 * dashboard and reports read, and the enquiry follow-ups due that the dashboard counts (against
 * today, with deleted and enrolled enquiries left out), with the note log's newest-first lines.
 */
package com.sollelor.juniorcollege.data.repository

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.dao.StudentAttendanceAgg
import com.sollelor.juniorcollege.data.local.dao.StudentDaysCount
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus.ABSENT
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus.PRESENT
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Uses the app instance Robolectric builds, with its database and repositories, instead of a
 * separate in-memory database. The attendance test writes marks through the DAO and reads them
 * back through AttendanceRepository's flows and suspend calls. The enquiry test works only through
 * EnquiryRepository and dates follow-ups from LocalDate.now(), because the due count takes no date
 * argument. It also checks that delete hides a row from the list and the due count, and that
 * saving a copy with isDeleted false brings the row back with a new note line.
 */
@RunWith(RobolectricTestRunner::class)
class AttendanceAndEnquiryRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun attendanceDayAndWindowTotals() = runBlocking {
        // Three marks on 2025-06-02 (two present, one absent) and one absent mark on 2025-06-03.
        app.database.attendanceDao().saveAll(listOf(
            AttendanceEntity(studentId = 1, date = "2025-06-02", status = PRESENT),
            AttendanceEntity(studentId = 2, date = "2025-06-02", status = ABSENT),
            AttendanceEntity(studentId = 3, date = "2025-06-02", status = PRESENT),
            AttendanceEntity(studentId = 1, date = "2025-06-03", status = ABSENT),
        ))
        val repo = app.attendanceRepository
        // The day's total of 3 splits into 2 present and 1 absent.
        assertEquals(listOf(3, 2, 1), listOf(
            repo.observeTotalForDate("2025-06-02").first(),
            repo.observePresentForDate("2025-06-02").first(),
            repo.observeAbsentForDate("2025-06-02").first(),
        ))
        // Across June, student 1 has 1 present of 2 marked, student 2 has 0 of 1, and student 3
        // has 1 of 1.
        assertEquals(
            listOf(StudentAttendanceAgg(1, 1, 2), StudentAttendanceAgg(2, 0, 1), StudentAttendanceAgg(3, 1, 1)),
            repo.observeAggregateByStudentInRange("2025-06-01", "2025-06-30").first().sortedBy { it.studentId },
        )
        assertEquals(StudentDaysCount(present = 1, marked = 2), repo.studentDaysInRange(1, "2025-06-01", "2025-06-30"))
        // All four rows fall between the included ends 2025-06-02 and 2025-06-03.
        assertEquals(4, repo.observeForDateRange("2025-06-02", "2025-06-03").first().size)
    }

    @Test fun enquiryFollowUpsDueTodayOrEarlier() = runBlocking {
        val repo = app.enquiryRepository
        val today = LocalDate.now()
        repo.save(EnquiryEntity(studentName = "Overdue", followUpDate = today.minusDays(2).toString()))
        repo.save(EnquiryEntity(studentName = "Today", followUpDate = today.toString()))
        repo.save(EnquiryEntity(studentName = "Tomorrow", followUpDate = today.plusDays(1).toString()))
        repo.save(EnquiryEntity(studentName = "Enrolled", followUpDate = today.toString(), status = "ENROLLED"))
        // Overdue and Today count; Tomorrow is not due yet and Enrolled is a closed stage.
        assertEquals(2, repo.observeFollowUpsDueCount().first())
        // Deleting one takes it out of the list and the count; a saved edit is read back by id.
        val overdue = repo.observeAll().first().single { it.studentName == "Overdue" }
        repo.delete(overdue)
        assertEquals(1, repo.observeFollowUpsDueCount().first())
        // observeAll leaves out the deleted enquiry, so three of the four remain.
        assertEquals(3, repo.observeAll().first().size)
        // appendNote puts the new line, stamped with today's date and the author, before the older
        // text; setting isDeleted to false on the copy brings the enquiry back.
        val noted = overdue.copy(isDeleted = false, notes = EnquiryRepository.appendNote("older line", "Rao", "Called back"))
        repo.save(noted)
        // Split back into lines: the newest line comes first, then the older one.
        assertEquals(listOf("${EnquiryRepository.today()} Rao: Called back", "older line"), repo.get(overdue.id)!!.notes.lines())
        // With the enquiry restored, the due count is 2 again.
        assertEquals(2, repo.observeFollowUpsDueCount().first())
    }
}
