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
}
