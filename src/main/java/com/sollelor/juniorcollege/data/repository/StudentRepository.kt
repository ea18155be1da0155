/*
 * The students the screens list, count and edit: active lists, filters by status, gender and
 * placement, search, lookups, the uniqueness checks of a new admission, the year-end moves
 * (promote a class, mark a batch passed out), the dashboard counts and today's birthdays. Students
 * in the recycle bin are left out everywhere except the admission-number check.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow

/** Students, over [StudentDao]. Status and gender filters take the constant names ("ACTIVE", "MALE"). */
class StudentRepository(private val studentDao: StudentDao) {
    private val active = StudentStatus.ACTIVE.name

    /** Active students by name. */
    fun observeAllActive(): Flow<List<StudentEntity>> = studentDao.observeFiltered(active, null)

    /** Students with [status] and [gender]; null matches any. */
    fun filterForList(status: String?, gender: String?): Flow<List<StudentEntity>> =
        studentDao.observeFiltered(status, gender)

    /** Students with [status] placed in the class, batch, section and stream given (null = any). */
    fun filter(classId: Long?, batchId: Long?, sectionId: Long?, streamId: Long?, status: String): Flow<List<StudentEntity>> =
        studentDao.observePlaced(classId, batchId, sectionId, streamId, status)

    /** Students whose name, father's name, admission or roll number or phone contains [q] (trimmed). */
    fun search(q: String): Flow<List<StudentEntity>> = studentDao.search(q.trim())

    /** One student, following changes; null when there is none. */
    fun observeById(id: Long): Flow<StudentEntity?> = studentDao.observeById(id)

    /** One student; null when there is none. */
    suspend fun getById(id: Long): StudentEntity? = studentDao.getById(id)

    /** Adds [s]; returns its new id. */
    suspend fun addStudent(s: StudentEntity): Long =
        studentDao.insert(s.copy(updatedAt = System.currentTimeMillis()))

    /** Saves every field of [s], stamped now. */
    suspend fun updateStudent(s: StudentEntity) =
        studentDao.update(s.copy(updatedAt = System.currentTimeMillis()))

    /** True when any student, the recycle bin included, has this admission number. */
    suspend fun isAdmissionNoTaken(no: String): Boolean = studentDao.findByAdmissionNo(no) != null

    /** True when a student of the same class and stream already has this roll number. */
    suspend fun isRollNoTaken(rollNo: String, classId: Long?, streamId: Long?): Boolean =
        studentDao.countRollNo(rollNo, classId, streamId) > 0

    /** Active students in the class, and in the stream unless [streamId] is null. */
    suspend fun countActiveIn(classId: Long, streamId: Long?): Int =
        studentDao.countInClassStream(classId, streamId, active)

    /** Active students in the class, and in the batch unless [batchId] is null. */
    suspend fun countActiveInBatch(classId: Long, batchId: Long?): Int =
        studentDao.countInClassBatch(classId, batchId, active)

    /**
     * Moves the active students of [fromClass] (and [streamId] unless null) to [toClass], and into
     * [toBatch] unless null. Returns how many moved.
     */
    suspend fun promote(fromClass: Long, streamId: Long?, toClass: Long, toBatch: Long?): Int =
        studentDao.moveClass(fromClass, streamId, toClass, toBatch, active, System.currentTimeMillis())

    /** Marks the active students of the class (and batch unless null) Passed Out; returns how many. */
    suspend fun markPassedOut(classId: Long, batchId: Long?): Int =
        studentDao.changeStatusInClass(classId, batchId, active, StudentStatus.PASSED_OUT.name, System.currentTimeMillis())

    /** Active students whose birthday (month and day of dob) is today. */
    fun birthdaysToday(): Flow<List<StudentEntity>> =
        studentDao.observeBornOn(LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd")), active)

    /** All students outside the recycle bin, whatever their status. */
    fun totalCount(): Flow<Int> = studentDao.observeCount()

    /** Active students. */
    fun activeCount(): Flow<Int> = studentDao.observeStatusCount(active)

    /** Students with status Inactive. */
    fun inactiveCount(): Flow<Int> = studentDao.observeStatusCount(StudentStatus.INACTIVE.name)

    /** Active boys. */
    fun boysCount(): Flow<Int> = studentDao.observeGenderCount(active, Gender.MALE.name)

    /** Active girls. */
    fun girlsCount(): Flow<Int> = studentDao.observeGenderCount(active, Gender.FEMALE.name)

    /** Students with [status] (a constant name such as "PASSED_OUT"). */
    fun statusCount(status: String): Flow<Int> = studentDao.observeStatusCount(status)
}
