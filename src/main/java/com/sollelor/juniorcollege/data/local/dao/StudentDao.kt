/*
 * Gives Room access to the students table for imports, sync and the "is this master still in
 * use" checks. The counts include every status and recycled rows, so a master that any student
 * ever referenced counts as used.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StudentDao {
    /** Adds a student and returns the new id (what the repository's addStudent hands back). */
    @Insert
    suspend fun insert(student: StudentEntity): Long

    /** Writes every field of an existing student, matched by id. */
    @Update
    suspend fun update(student: StudentEntity)

    /** The student with this admission number, recycled ones included; null when none. */
    @Query("SELECT * FROM students WHERE admissionNo = :admissionNo LIMIT 1")
    suspend fun findByAdmissionNo(admissionNo: String): StudentEntity?

    /** Every row, recycled ones included. */
    @Query("SELECT * FROM students")
    suspend fun getAllForSync(): List<StudentEntity>

    /** How many students (any status) are in this class. */
    @Query("SELECT COUNT(*) FROM students WHERE classId = :classId")
    suspend fun countAnyByClass(classId: Long): Int

    /** How many students (any status) are in this section. */
    @Query("SELECT COUNT(*) FROM students WHERE sectionId = :sectionId")
    suspend fun countAnyBySection(sectionId: Long): Int

    /** How many students (any status) are in this academic year. */
    @Query("SELECT COUNT(*) FROM students WHERE academicYearId = :academicYearId")
    suspend fun countAnyByAcademicYear(academicYearId: Long): Int

    /** How many students (any status) are in this course. */
    @Query("SELECT COUNT(*) FROM students WHERE courseId = :courseId")
    suspend fun countAnyByCourse(courseId: Long): Int

    // ---- Lists and counts for the screens; all of them leave out the recycle bin ----

    /** Students with [status] and [gender] (stored constant names); a null filter matches all. */
    @Query("""
        SELECT * FROM students
        WHERE isDeleted = 0 AND (:status IS NULL OR status = :status) AND (:gender IS NULL OR gender = :gender)
        ORDER BY studentName COLLATE NOCASE, id
    """)
    fun observeFiltered(status: String?, gender: String?): Flow<List<StudentEntity>>

    /** Students with [status] in the given class, batch, section and stream; a null id matches all. */
    @Query("""
        SELECT * FROM students
        WHERE isDeleted = 0 AND status = :status
          AND (:classId IS NULL OR classId = :classId) AND (:batchId IS NULL OR batchId = :batchId)
          AND (:sectionId IS NULL OR sectionId = :sectionId) AND (:streamId IS NULL OR streamId = :streamId)
        ORDER BY studentName COLLATE NOCASE, id
    """)
    fun observePlaced(classId: Long?, batchId: Long?, sectionId: Long?, streamId: Long?, status: String): Flow<List<StudentEntity>>

    /** Students whose name, father's name, admission no, roll no or a phone number contains [q]. */
    @Query("""
        SELECT * FROM students
        WHERE isDeleted = 0 AND (studentName LIKE '%' || :q || '%' OR fatherName LIKE '%' || :q || '%'
          OR admissionNo LIKE '%' || :q || '%' OR rollNo LIKE '%' || :q || '%'
          OR mobileNo1 LIKE '%' || :q || '%' OR mobileNo2 LIKE '%' || :q || '%' OR whatsappNo LIKE '%' || :q || '%')
        ORDER BY studentName COLLATE NOCASE, id
    """)
    fun search(q: String): Flow<List<StudentEntity>>

    @Query("SELECT * FROM students WHERE id = :id")
    fun observeById(id: Long): Flow<StudentEntity?>

    @Query("SELECT * FROM students WHERE id = :id")
    suspend fun getById(id: Long): StudentEntity?

    /** Students outside the recycle bin with this roll number in exactly this class and stream. */
    @Query("SELECT COUNT(*) FROM students WHERE isDeleted = 0 AND rollNo = :rollNo AND classId IS :classId AND streamId IS :streamId")
    suspend fun countRollNo(rollNo: String, classId: Long?, streamId: Long?): Int

    /** Students with [status] in the class, and in the stream unless [streamId] is null. */
    @Query("""
        SELECT COUNT(*) FROM students WHERE isDeleted = 0 AND status = :status AND classId = :classId
          AND (:streamId IS NULL OR streamId = :streamId)
    """)
    suspend fun countInClassStream(classId: Long, streamId: Long?, status: String): Int

    /** Students with [status] in the class, and in the batch unless [batchId] is null. */
    @Query("""
        SELECT COUNT(*) FROM students WHERE isDeleted = 0 AND status = :status AND classId = :classId
          AND (:batchId IS NULL OR batchId = :batchId)
    """)
    suspend fun countInClassBatch(classId: Long, batchId: Long?, status: String): Int

    /**
     * Moves students with [status] from one class (and stream, unless null) to [toClass], taking
     * its name, and into [toBatch] unless that is null. Returns how many moved.
     */
    @Query("""
        UPDATE students SET classId = :toClass,
          className = COALESCE((SELECT name FROM classes WHERE id = :toClass), className),
          batchId = COALESCE(:toBatch, batchId), updatedAt = :updatedAt
        WHERE isDeleted = 0 AND status = :status AND classId = :fromClass AND (:streamId IS NULL OR streamId = :streamId)
    """)
    suspend fun moveClass(fromClass: Long, streamId: Long?, toClass: Long, toBatch: Long?, status: String, updatedAt: Long): Int

    /** Sets [toStatus] on the class's (and batch's, unless null) students with [fromStatus]; returns how many. */
    @Query("""
        UPDATE students SET status = :toStatus, updatedAt = :updatedAt
        WHERE isDeleted = 0 AND status = :fromStatus AND classId = :classId AND (:batchId IS NULL OR batchId = :batchId)
    """)
    suspend fun changeStatusInClass(classId: Long, batchId: Long?, fromStatus: String, toStatus: String, updatedAt: Long): Int

    /** How many students there are, whatever the status. */
    @Query("SELECT COUNT(*) FROM students WHERE isDeleted = 0")
    fun observeCount(): Flow<Int>

    /** How many students have [status]. */
    @Query("SELECT COUNT(*) FROM students WHERE isDeleted = 0 AND status = :status")
    fun observeStatusCount(status: String): Flow<Int>

    /** How many students with [status] are of [gender]. */
    @Query("SELECT COUNT(*) FROM students WHERE isDeleted = 0 AND status = :status AND gender = :gender")
    fun observeGenderCount(status: String, gender: String): Flow<Int>

    /** Students with [status] born on [monthDay] ("MM-dd") of any year (dob is ISO). */
    @Query("""
        SELECT * FROM students WHERE isDeleted = 0 AND status = :status AND substr(dob, 6, 5) = :monthDay
        ORDER BY studentName COLLATE NOCASE, id
    """)
    fun observeBornOn(monthDay: String, status: String): Flow<List<StudentEntity>>
}
