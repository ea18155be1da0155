/*
 * Checks the part-B queries that jobs rest on, against an in-memory database: student attendance
 * totals over a date window, staff attendance for a day and the clearing of leave marks, enquiry
 * and parent follow-ups due, the audit-log count behind the getting-started checklist, and the
 * replacement of one group's timetable.
 */
package com.sollelor.juniorcollege.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.data.local.dao.StudentAttendanceAgg
import com.sollelor.juniorcollege.data.local.dao.StudentDaysCount
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus.ABSENT
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus.PRESENT
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs DAO queries on an in-memory AppDatabase, one test per group of queries. Each test seeds
 * rows of the shape the query filters on, including rows that must be left out: another month, a
 * manual mark, a deleted or enrolled enquiry, a finished follow-up, another timetable group. It
 * then checks what the DAO's suspend calls return or what its flows emit first. No test depends on
 * another's rows, because each test instance builds its own database and closes it afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class StaffOfficeQueriesPartBTest {
    /**
     * Built the same way as inMemoryDb(); allowMainThreadQueries turns off Room's main-thread
     * check, so blocking DAO calls can run straight from the test.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    /**
     * Shorthand for one day's mark: true gives PRESENT and false gives ABSENT.
     */
    private fun mark(student: Long, date: String, present: Boolean) =
        AttendanceEntity(studentId = student, date = date, status = if (present) PRESENT else ABSENT)

    @Test fun attendanceTotalsPerStudentInADateWindow() = runBlocking {
        val dao = db.attendanceDao()
        // Four June marks and one July mark; the July mark lies outside the window checked below.
        dao.saveAll(listOf(
            mark(1, "2025-06-04", true), mark(1, "2025-06-02", false), mark(1, "2025-06-03", true),
            mark(2, "2025-06-02", false), mark(1, "2025-07-01", true),
        ))
        // From the seeded marks, student 1 has 2 present out of 3 June marks and student 2 has 0
        // out of 1; sortedBy makes the order of the result irrelevant.
        assertEquals(
            listOf(StudentAttendanceAgg(1, 2, 3), StudentAttendanceAgg(2, 0, 1)),
            dao.aggregateByStudentForRange("2025-06-01", "2025-06-30").sortedBy { it.studentId },
        )
        // Both ends are included: 2025-06-02 (absent) and 2025-06-03 (present) give 1 of 2, while
        // 2025-06-04 falls outside.
        assertEquals(StudentDaysCount(present = 1, marked = 2), dao.studentDaysInRange(1, "2025-06-02", "2025-06-03"))
        // A window with no marks: no totals, and a student's counts are 0 of 0.
        assertEquals(emptyList<StudentAttendanceAgg>(), dao.aggregateByStudentForRange("2025-05-01", "2025-05-31"))
        // A window with no marks yields zeros rather than null.
        assertEquals(StudentDaysCount(0, 0), dao.studentDaysInRange(2, "2025-05-01", "2025-05-31"))
    }

    @Test fun remarkingADayReplacesTheMarkAndQueuesItForUpload() = runBlocking {
        val dao = db.attendanceDao()
        dao.saveAll(listOf(mark(1, "2025-06-02", true), mark(2, "2025-06-02", true)))
        // Both marks get a remote id first, so after the re-mark observeNotUploaded should count
        // only the changed row.
        dao.getForDate("2025-06-02").forEach { dao.setRemoteId(it.id, "r${it.id}") }
        // Saving student 1 again for the same date replaces the mark rather than adding one: the
        // total stays 2, the absent count becomes 1, and one row waits for upload.
        dao.saveAll(listOf(mark(1, "2025-06-02", false)))
        assertEquals(2, dao.observeTotalForDate("2025-06-02").first())
        assertEquals(1, dao.observeAbsentForDate("2025-06-02").first())
        assertEquals(1, dao.observeNotUploaded().first())
    }

    @Test fun staffAttendanceForADayAndClearingLeaveMarks() = runBlocking {
        val dao = db.staffAttendanceDao()
        // Staff 2 has two marks with source LEAVE and one ABSENT mark with no source given.
        dao.upsertAll(listOf(
            StaffAttendanceEntity(staffId = 1, date = "2025-06-02", status = StaffAttendanceStatus.PRESENT),
            StaffAttendanceEntity(staffId = 2, date = "2025-06-02", status = StaffAttendanceStatus.LEAVE, source = "LEAVE"),
            StaffAttendanceEntity(staffId = 2, date = "2025-06-03", status = StaffAttendanceStatus.LEAVE, source = "LEAVE"),
            StaffAttendanceEntity(staffId = 2, date = "2025-06-04", status = StaffAttendanceStatus.ABSENT),
        ))
        // Both staff members have a mark on 2025-06-02; staff 2's is the leave mark.
        assertEquals(setOf(1L, 2L), dao.observeForDate("2025-06-02").first().map { it.staffId }.toSet())
        // Only staff 2's non-manual marks inside the window go; the manual ABSENT stays.
        dao.deleteLeaveMarks(2, "2025-06-01", "2025-06-30")
        // Staff 2's history must hold exactly the 2025-06-04 row.
        assertEquals(listOf("2025-06-04"), dao.observeHistoryForStaff(2).first().map { it.date })
        // A staff id with no mark on that day gives null.
        assertEquals(null, dao.findByStaffAndDate(3, "2025-06-02"))
    }

    @Test fun enquiryAndParentFollowUpsDue() = runBlocking {
        val today = "2025-06-10"
        // Of the seven enquiries only Overdue and Today are due: Later is after today, Enrolled
        // and Admitted are closed stages, No date has no follow-up date, and Deleted is
        // soft-deleted.
        db.enquiryDao().apply {
            upsert(EnquiryEntity(studentName = "Overdue", followUpDate = "2025-06-01"))
            upsert(EnquiryEntity(studentName = "Today", followUpDate = today, status = "VISITED"))
            upsert(EnquiryEntity(studentName = "Later", followUpDate = "2025-06-11"))
            upsert(EnquiryEntity(studentName = "Enrolled", followUpDate = "2025-06-01", status = "ENROLLED"))
            // An old spelling of a closed stage is closed both here and in EnquiryStatus.
            upsert(EnquiryEntity(studentName = "Admitted", followUpDate = "2025-06-01", status = " admitted"))
            upsert(EnquiryEntity(studentName = "No date"))
            // upsert returns the new row id, which softDelete takes.
            val gone = upsert(EnquiryEntity(studentName = "Deleted", followUpDate = "2025-06-01"))
            softDelete(gone, 1L)
        }
        // 2 = Overdue + Today.
        assertEquals(2, db.enquiryDao().observeFollowUpsDueCount(today).first())
        // Lower-case visited still counts as open, which is why Today was counted above.
        assertEquals(listOf(true, false), listOf("visited", " admitted").map { EnquiryStatus.isOpen(it) })
        // Every dated follow-up is after 2025-05-01, so none is due yet.
        assertEquals(0, db.enquiryDao().observeFollowUpsDueCount("2025-05-01").first())

        val logs = db.contactLogDao()
        // By 2025-06-10, a (06-09) and c (06-08) are due and b (06-12) is not; the count is per
        // log entry, across students.
        logs.upsert(ContactLogEntity(uid = "a", studentId = 1, followUpDate = "2025-06-09"))
        logs.upsert(ContactLogEntity(uid = "b", studentId = 1, followUpDate = "2025-06-12"))
        logs.upsert(ContactLogEntity(uid = "c", studentId = 2, followUpDate = "2025-06-08"))
        assertEquals(2, logs.observeFollowUpsDueCount(today).first())
        // Marking c done takes it out of the due count although its date is past, leaving only a.
        logs.markFollowUpDone("c", 1L)
        assertEquals(1, logs.observeFollowUpsDueCount(today).first())
    }

    @Test fun auditCountByActorAndActionPattern() = runBlocking {
        val dao = db.auditLogDao()
        // Asha Rao has two Attendance actions and one Exam action; Bina K has an Attendance action
        // under another actor.
        dao.insertAll(listOf(
            AuditLogEntity(actor = "Asha Rao", action = "Attendance marked"),
            AuditLogEntity(actor = "Asha Rao", action = "Attendance edited"),
            AuditLogEntity(actor = "Asha Rao", action = "Exam created"),
            AuditLogEntity(actor = "Bina K", action = "Attendance marked"),
        ))
        // The % acts as a wildcard: Attendance% matches "Attendance marked" and "Attendance
        // edited" but not "Exam created", and the actor filter keeps Bina K out.
        assertEquals(2, dao.countBy("Asha Rao", "Attendance%"))
        // An actor with no rows gives 0.
        assertEquals(0, dao.countBy("Nobody", "Attendance%"))
    }

    @Test fun replacingAGroupsTimetableKeepsOtherGroups() = runBlocking {
        val dao = db.timetableDao()
        // Group (class 1, stream 1, section 1) has two periods on day 1; class 2 has one.
        dao.insertEntries(listOf(
            TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = 1, period = 1, subject = "Physics"),
            TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = 1, period = 2, subject = "Maths"),
            TimetableEntryEntity(classId = 2, streamId = 1, sectionId = 1, day = 1, period = 1, subject = "English"),
        ))
        // The first listed entry is copied, so the replacement keeps that entry's group keys, day
        // and period.
        val old = dao.observeEntries().first().first()
        // Replaces the whole of group (1, 1, 1) with one entry: Physics and Maths go, Chemistry
        // comes in, and class 2's English is untouched.
        dao.replaceEntries(1, 1, 1, listOf(old.copy(subject = "Chemistry", teacherIds = "4,7")))
        val now = dao.observeEntries().first()
        assertEquals(listOf("Chemistry", "English"), now.map { it.subject })
        // teacherIds is stored as the text "4,7", and teachers() reads it back as the ids 4 and 7.
        assertEquals(listOf(4L, 7L), now.first().teachers())
    }
}
