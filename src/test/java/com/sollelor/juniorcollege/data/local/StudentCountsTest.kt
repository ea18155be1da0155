/*
 * Checks the "is this master in use" counts of StudentDao that guard deleting a class, section,
 * academic year or course, and the admission-number lookup the CSV imports use.
 */
package com.sollelor.juniorcollege.data.local

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Seeds students directly through StudentDao and checks two lookups that must see every row,
 * whatever its status or deleted flag. The first test spreads three students over two classes, two
 * sections, two years and one course; one student is passed out and one is deleted, and each count
 * is expected to include both. The second test expects findByAdmissionNo to return a deleted
 * student as well.
 */
@RunWith(RobolectricTestRunner::class)
class StudentCountsTest {
    private val db = inMemoryDb()
    private val dao = db.studentDao()

    @After fun close() = db.close()

    @Test
    fun countsEveryStudentOfAMasterWhateverTheStatus() = runBlocking {
        dao.insert(StudentEntity(admissionNo = "A1", classId = 1, sectionId = 10, academicYearId = 100, courseId = 7))
        dao.insert(StudentEntity(admissionNo = "A2", classId = 1, sectionId = 11, academicYearId = 100, courseId = 7,
            status = StudentStatus.PASSED_OUT))
        dao.insert(StudentEntity(admissionNo = "A3", classId = 2, sectionId = 10, academicYearId = 101, isDeleted = true))

        // Class 1 counts A1 and the PASSED_OUT A2; class 2 counts the deleted A3, so a deleted
        // student still keeps a master in use.
        assertEquals(2, dao.countAnyByClass(1))
        assertEquals(1, dao.countAnyByClass(2))
        // Section 10 holds A1 and the deleted A3; year 100 and course 7 each hold A1 and A2.
        assertEquals(2, dao.countAnyBySection(10))
        assertEquals(2, dao.countAnyByAcademicYear(100))
        assertEquals(2, dao.countAnyByCourse(7))
        // A master no student names is free to delete.
        assertEquals(0, dao.countAnyByClass(99))
    }

    @Test
    fun findsByAdmissionNoIncludingTheRecycleBin() = runBlocking {
        dao.insert(StudentEntity(admissionNo = "A1", studentName = "Asha"))
        val id = dao.insert(StudentEntity(admissionNo = "A2", studentName = "Ravi", isDeleted = true))

        // The row found is the deleted one, matched by the id insert returned.
        val found = dao.findByAdmissionNo("A2")!!
        assertEquals(id, found.id)
        assertEquals(true, found.isDeleted)
        // An unknown admission number gives null.
        assertNull(dao.findByAdmissionNo("A9"))
    }
}
