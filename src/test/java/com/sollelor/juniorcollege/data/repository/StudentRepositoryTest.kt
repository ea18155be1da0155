/*
 * The student jobs the dashboard and the promotion screen rest on, through the repository the
 * running app builds: the head counts, today's birthdays, and the year-end moves.
 */
package com.sollelor.juniorcollege.data.repository

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudentRepositoryTest {
    /**
     * The studentRepository of the app Robolectric builds for this test writes to app.database,
     * which close() shuts after each test.
     */
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val repo = app.studentRepository

    @After fun close() = app.database.close()

    @Test
    fun countsAndBirthdaysLeaveOutTheRecycleBinAndOtherStatuses() = runBlocking {
        val today = LocalDate.now()
        // born falls on today's month and day in a fixed past year, and other falls on tomorrow's,
        // so only students given born can count as birthdays today.
        val born = today.withYear(2008).toString()
        val other = today.plusDays(1).withYear(2008).toString()
        repo.addStudent(StudentEntity(admissionNo = "A1", studentName = "Asha", gender = Gender.FEMALE, dob = born))
        repo.addStudent(StudentEntity(admissionNo = "A2", studentName = "Ravi", gender = Gender.MALE, dob = other))
        repo.addStudent(StudentEntity(admissionNo = "A3", gender = Gender.MALE, dob = born, status = StudentStatus.INACTIVE))
        repo.addStudent(StudentEntity(admissionNo = "A4", gender = Gender.FEMALE, status = StudentStatus.PASSED_OUT))
        repo.addStudent(StudentEntity(admissionNo = "A5", gender = Gender.MALE, dob = born, isDeleted = true))

        // Five students go in, but A5 has isDeleted, so the total is 4: two active (A1, A2), one
        // inactive (A3) and one passed out (A4).
        assertEquals(4, repo.totalCount().first())
        assertEquals(2, repo.activeCount().first())
        assertEquals(1, repo.inactiveCount().first())
        // Gender counts take only active students: the inactive boy A3, the binned boy A5 and the
        // passed-out girl A4 are left out, which leaves one of each.
        assertEquals(1, repo.boysCount().first())
        assertEquals(1, repo.girlsCount().first())
        assertEquals(1, repo.statusCount("PASSED_OUT").first())
        // Only the active student born on this day of any year; not the inactive or binned ones.
        assertEquals(listOf("Asha"), repo.birthdaysToday().first().map { it.studentName })
    }

    @Test
    fun promoteMovesOnlyActiveStudentsOfTheStreamAndPassOutFollowsTheBatch() = runBlocking {
        app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
        app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
        val sci = repo.addStudent(StudentEntity(admissionNo = "S1", classId = 1, streamId = 10, batchId = 5))
        val com = repo.addStudent(StudentEntity(admissionNo = "C1", classId = 1, streamId = 20, batchId = 5))
        repo.addStudent(StudentEntity(admissionNo = "S2", classId = 1, streamId = 10, status = StudentStatus.INACTIVE))

        // S2 is inactive, so stream 10 of class 1 has one active student; with a null stream, both
        // active students of class 1 count.
        assertEquals(1, repo.countActiveIn(1, 10))
        assertEquals(2, repo.countActiveIn(1, null))
        // promote(1, 10, 2, 7) moves the one active student of class 1, stream 10, into class 2
        // with batch 7 and returns 1; com, in stream 20, stays in class 1.
        assertEquals(1, repo.promote(1, 10, 2, 7))
        val moved = repo.getById(sci)!!
        // The moved student's className now reads the name of class row 2, as well as its id.
        assertEquals(2L, moved.classId); assertEquals("XII", moved.className); assertEquals(7L, moved.batchId)
        assertEquals(1L, repo.getById(com)!!.classId)

        // sci's batch became 7 when promoted, so passing out class 2 with batch 5 matches no one;
        // with a null batch, the one student in class 2 is passed out.
        assertEquals(0, repo.markPassedOut(2, 5))
        assertEquals(1, repo.markPassedOut(2, null))
        assertEquals(StudentStatus.PASSED_OUT, repo.getById(sci)!!.status)
        // A roll number clashes only within the same class and stream.
        repo.updateStudent(repo.getById(com)!!.copy(rollNo = "R1"))
        assertEquals(true, repo.isRollNoTaken("R1", 1, 20))
        assertEquals(false, repo.isRollNoTaken("R1", 1, 10))
    }
}
