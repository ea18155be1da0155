/*
 * Checks the exam queries that reports rest on: the latest exam's totals per student, an exam's
 * mark lines with subject names, a student's progress lines, the mark lookup by student, exam
 * and subject, and the paper-date rows of the exam timetable.
 */
package com.sollelor.juniorcollege.data.local

import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.ExamMarkEntity
import com.sollelor.juniorcollege.data.local.entity.ExamScheduleEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExamQueriesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own in-memory database,
     * seeded afresh by seed.
     */
    private val db = inMemoryDb()
    private val dao = db.examModuleDao()
    /**
     * addExam fills in these ids during seed. The conductedAt values 1 and 2 make Mid Term the
     * later exam.
     */
    private var unitTest = 0L
    private var midTerm = 0L
    private val physics = 1L
    private val english = 2L

    @Before
    fun seed() = runBlocking {
        // The sortOrder values 5 and 4 come back later as subjectDisplayOrder in the progress
        // lines.
        dao.upsertSubject(SubjectEntity(id = physics, name = "Physics", stream = "SCIENCE", category = "COMPULSORY", sortOrder = 5))
        dao.upsertSubject(SubjectEntity(id = english, name = "English", stream = "ALL", category = "COMPULSORY", sortOrder = 4))
        unitTest = dao.addExam(ExamEntity(name = "Unit Test", conductedAt = 1))
        midTerm = dao.addExam(ExamEntity(name = "Mid Term", conductedAt = 2))
        // Student 10 has a Unit Test mark and two Mid Term marks, one of them English marked
        // absent at 0. Student 11 has Physics and a deleted English mark.
        mark(10, unitTest, physics, 20.0, 25.0)
        mark(10, midTerm, physics, 60.0, 100.0)
        mark(10, midTerm, english, 0.0, 100.0, absent = true)
        mark(11, midTerm, physics, 90.0, 100.0)
        mark(11, midTerm, english, 50.0, 100.0, deleted = true)
    }

    private suspend fun mark(student: Long, exam: Long, subject: Long, marks: Double, max: Double,
                             absent: Boolean = false, deleted: Boolean = false) =
        dao.upsertMark(ExamMarkEntity(studentId = student, examId = exam, subjectId = subject, marks = marks,
            maxMarks = max, isAbsent = absent, isDeleted = deleted))

    @After fun close() = db.close()

    @Test
    fun latestExamTotalsSumLiveMarksPerStudent() = runBlocking {
        // Mid Term is the latest exam. Student 10 gets 60 + 0 obtained out of 100 + 100 = 200,
        // because the absent English mark still adds its maximum.
        val totals = dao.observeLatestExamTotals().first().associateBy { it.studentId }
        assertEquals(60.0, totals.getValue(10).obtained, 0.0)
        assertEquals(200.0, totals.getValue(10).maxMarks, 0.0)
        // The cleared English mark of student 11 does not count.
        assertEquals(90.0, totals.getValue(11).obtained, 0.0)
        assertEquals(100.0, totals.getValue(11).maxMarks, 0.0)

        // Deleting the latest exam makes the one before it the latest.
        dao.softDeleteExam(midTerm)
        // Once Mid Term is deleted, Unit Test is the latest exam, and only student 10 has a mark
        // in it.
        assertEquals(listOf(10L), dao.observeLatestExamTotals().first().map { it.studentId })
    }

    @Test
    fun markLinesAndProgressLinesCarrySubjectAndExamNames() = runBlocking {
        // The lines are sorted here, so the test does not depend on the order the query returns.
        val lines = dao.getExamMarkLines(midTerm).sortedWith(compareBy({ it.studentId }, { it.subjectName }))
        assertEquals(listOf(10L to "English", 10L to "Physics", 11L to "Physics"), lines.map { it.studentId to it.subjectName })
        // After sorting, lines[0] is student 10's English line, the absent one.
        assertEquals(true, lines[0].isAbsent)

        val progress = dao.progressLines(10)
        // Student 10's progress lists the Unit Test first and then the two Mid Term rows; the 25.0
        // checked next is that Unit Test mark's maximum.
        assertEquals(listOf("Unit Test", "Mid Term", "Mid Term"), progress.map { it.examName })
        assertEquals(25.0, progress[0].maxMarks, 0.0)
        // Checked as a set, because the order of the two Mid Term subjects is not fixed here.
        assertEquals(setOf(4, 5), progress.drop(1).map { it.subjectDisplayOrder }.toSet())
    }

    @Test
    fun findsAMarkByStudentExamAndSubject() = runBlocking {
        assertEquals(90.0, dao.findMark(11, midTerm, physics)!!.marks, 0.0)
        // Student 11 has no Unit Test mark, so the lookup gives null.
        assertNull(dao.findMark(11, unitTest, physics))
        // The absent English mark is still among student 10's Mid Term marks.
        assertEquals(setOf(physics, english), dao.observeMarks(10, midTerm).first().map { it.subjectId }.toSet())
    }

    @Test
    fun scheduleRowsAreFoundByClassOrWholeExamAndListedPerStream() = runBlocking {
        val science = 3L
        // There are three rows: one for the whole exam (classId null) in stream 3, one for class 1
        // in stream 3, and one for class 1 in stream 4.
        dao.upsertSchedule(ExamScheduleEntity(examId = midTerm, classId = null, streamId = science, subjectId = physics, examDate = "2025-09-01"))
        dao.upsertSchedule(ExamScheduleEntity(examId = midTerm, classId = 1, streamId = science, subjectId = physics, examDate = "2025-09-05"))
        dao.upsertSchedule(ExamScheduleEntity(examId = midTerm, classId = 1, streamId = 4, subjectId = physics, examDate = "2025-09-09"))

        assertEquals("2025-09-01", dao.findSchedule(midTerm, null, science, physics)!!.examDate)
        val classRow = dao.findSchedule(midTerm, 1, science, physics)!!
        assertEquals("2025-09-05", classRow.examDate)
        // Class 2 has no row of its own, and the lookup gives null instead of falling back to the
        // whole-exam row.
        assertNull(dao.findSchedule(midTerm, 2, science, physics))
        // The stream's list holds both the whole-exam row and the class 1 row, but not the stream
        // 4 row.
        assertEquals(setOf("2025-09-01", "2025-09-05"), dao.scheduleFor(midTerm, science).map { it.examDate }.toSet())

        // A removed row drops out of the stream's list.
        dao.softDeleteSchedule(classRow.id, 5)
        assertEquals(listOf("2025-09-01"), dao.scheduleFor(midTerm, science).map { it.examDate })
    }
}
