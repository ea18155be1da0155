/*
 * Feeds hand-built entities to the pure functions behind the dashboard's counts and checks the
 * exact values they return: the absence streak per student, which periods of a day need a
 * substitute teacher, a table of students by class and stream, the admission enquiries needing
 * action on a given day, and attendance per class group. Each test builds its own rows and shares
 * no state with the others, so the tests can run in any order.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus.ABSENT
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus.PRESENT
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the dashboard's counts rest on. */
class DashboardLogicTest {

    /**
     * Student 1's last three marks are absent, so its streak is 3, from 2026-03-06 to 2026-03-10.
     * The unmarked weekend between them does not break the run, so a streak counts marks, not
     * calendar days. Student 2's run of two is left out of the map, and student 3 has no streak
     * because its latest mark is present.
     */
    @Test fun absenceStreakIsTheRunOfAbsentMarksEndingAtTheLatestMark() {
        fun mark(student: Long, date: String, present: Boolean) =
            AttendanceEntity(studentId = student, date = date, status = if (present) PRESENT else ABSENT)
        val rows = listOf(
            // 1: present, then absent Fri, (Sunday unmarked), Mon, Tue -> 3 days.
            mark(1, "2026-03-05", true), mark(1, "2026-03-06", false), mark(1, "2026-03-09", false), mark(1, "2026-03-10", false),
            // 2: only two absences in a row.
            mark(2, "2026-03-06", true), mark(2, "2026-03-09", false), mark(2, "2026-03-10", false),
            // 3: four absences, but present on the latest day.
            mark(3, "2026-03-04", false), mark(3, "2026-03-05", false), mark(3, "2026-03-06", false),
            mark(3, "2026-03-09", false), mark(3, "2026-03-10", true),
        )
        assertEquals(mapOf(1L to AbsenceStreaks.Streak(3, "2026-03-06", "2026-03-10")), AbsenceStreaks.compute(rows))
    }

    @Test fun absentOrOnLeaveTeachersNeedCoverUntilASubstituteIsSaved() {
        // 2026-03-09 is a Monday (day 1).
        val p1 = TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = 1, period = 1, teacherIds = "10")
        // teacherIds is a comma list. Here only teacher 11, on LEAVE, needs cover, while teacher
        // 12 is PRESENT.
        val p2 = TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = 1, period = 2, teacherIds = "11,12")
        // Teacher 12 is PRESENT, so p3 needs no cover.
        val p3 = TimetableEntryEntity(classId = 2, streamId = 1, sectionId = 1, day = 1, period = 3, teacherIds = "12")
        // Only day 1 entries are checked for 2026-03-09, so this day 2 entry never shows up in the
        // needs.
        val tuesday = TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = 2, period = 1, teacherIds = "10")
        val status = mapOf(10L to StaffAttendanceStatus.ABSENT, 11L to StaffAttendanceStatus.LEAVE, 12L to StaffAttendanceStatus.PRESENT)
        val cover = SubstitutionEntity(date = "2026-03-09", period = 2, classId = 1, streamId = 1, sectionId = 1,
            originalStaffId = 11, substituteStaffId = 12)
        // This substitution is on another date, so it does not cover teacher 10 on 2026-03-09,
        // even though the period and class match.
        val otherDay = cover.copy(date = "2026-03-02", period = 1, originalStaffId = 10)
        // The entries go in shuffled, and the needs come back as p1 then p2, in period order.
        val entries = listOf(p3, tuesday, p2, p1)

        val needs = TimetableLogic.coverNeeds(entries, "2026-03-09", status, listOf(cover, otherDay))
        // Each need carries the substitution saved for its date, period and class, or null when
        // none is saved.
        assertEquals(listOf(TimetableLive.Need(p1, 10, null), TimetableLive.Need(p2, 11, cover)), needs)
        // Only p1 lacks a saved substitute, so one period is uncovered.
        assertEquals(1, TimetableLogic.uncoveredCount(entries, "2026-03-09", status, listOf(cover, otherDay)))
    }

    /**
     * The columns follow the stream list and end with NONE, which holds students with no stream.
     * The passed-out student is not counted. XI gets Science 2, Arts 1 and total 3. XII gets Arts
     * 1, NONE 1 and total 2. The Total row sums each column to 2, 2 and 1, with 5 overall.
     */
    @Test fun strengthMatrixCountsActiveStudentsByClassAndStreamWithTotals() {
        val classes = listOf(ClassEntity(1, "XI"), ClassEntity(2, "XII"))
        val streams = listOf(StreamEntity(1, "Science"), StreamEntity(2, "Arts"))
        fun s(cls: Long?, stream: Long?, status: StudentStatus = StudentStatus.ACTIVE) =
            StudentEntity(classId = cls, streamId = stream, status = status)
        val students = listOf(s(1, 1), s(1, 1), s(1, 2), s(2, 2), s(2, null), s(2, 1, StudentStatus.PASSED_OUT))

        val m = StudentStats.matrix(students, classes, streams)
        assertEquals(listOf("Science", "Arts", StudentStats.NONE), m.columns)
        assertEquals(listOf(StudentStats.Row("XI", listOf(2, 1, 0), 3), StudentStats.Row("XII", listOf(0, 1, 1), 2)), m.rows)
        assertEquals(StudentStats.Row("Total", listOf(2, 2, 1), 5), m.grand)
    }

    /**
     * Today is 2026-06-20. The phase 1 result date has passed but the phase 2 date has not, so a
     * phase 1 submission with no result entered waits, while a phase 2 one with no result does
     * not. A follow-up due today counts and one due tomorrow does not. An ADMITTED enquiry with no
     * admission number waits, but an ENROLLED one holding A-12 does not. The LEFT enquiry and the
     * deleted one do not count.
     */
    @Test fun admissionPipelineCountsEnquiriesNeedingActionToday() {
        val today = "2026-06-20"
        val settings = mapOf("phase1_result" to "2026-06-18", "phase2_result" to "2026-07-01")
        val waiting = listOf(
            EnquiryEntity(status = "NEW", followUpDate = "2026-06-20"),                     // follow-up due
            EnquiryEntity(status = "ADMITTED"),                                           // enrolled, not migrated
            EnquiryEntity(status = "SAMS_SUBMITTED", phase = 1),                          // result out, not entered
            EnquiryEntity(status = "SAMS_SUBMITTED", phase = 2, govtResult = "SELECTED"), // to enrol
        )
        val notYet = listOf(
            EnquiryEntity(status = "CONTACTED", followUpDate = "2026-06-21"),
            EnquiryEntity(status = "ENROLLED", admittedAdmissionNo = "A-12"),
            EnquiryEntity(status = "SAMS_SUBMITTED", phase = 2),
            EnquiryEntity(status = "SAMS_SUBMITTED", phase = 1, govtResult = "NOT_SELECTED"),
            EnquiryEntity(status = "LEFT", followUpDate = "2026-06-01"),
            EnquiryEntity(status = "NEW", followUpDate = "2026-06-01", isDeleted = true),
        )
        // The waiting rows are placed last and come back in the same order, so items keep the
        // input order and drop the rest.
        val pending = AdmissionPipeline.pending(notYet + waiting, today, settings)
        assertEquals(waiting, pending.items)
        // byStage counts the ADMITTED enquiry under the ENROLLED key, and both SAMS_SUBMITTED
        // enquiries under one key.
        assertEquals(mapOf("NEW" to 1, "ENROLLED" to 1, "SAMS_SUBMITTED" to 2), pending.byStage)
    }

    @Test fun groupsWithNoMarkTodayAreListedAsNotMarked() {
        val students = listOf(
            DailySummary.StudentLite(1, "XI Science"), DailySummary.StudentLite(2, "XI Science"),
            DailySummary.StudentLite(3, "XII Arts"), DailySummary.StudentLite(4, ""),
        )
        // Only student 1 has a mark, so XI Science is the one counted group. XII Arts and the
        // student with a blank label have no mark and are listed as not marked, with the blank
        // label appearing as NO_GROUP.
        val (counts, notMarked) = DailySummary.attendanceByGroup(students, mapOf(1L to false))
        assertEquals(listOf(DailySummary.GroupCount("XI Science", 0, 1, 1)), counts)
        assertEquals(listOf(DailySummary.NO_GROUP, "XII Arts"), notMarked)
    }
}
