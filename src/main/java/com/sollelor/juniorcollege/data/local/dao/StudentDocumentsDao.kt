/*
 * Gives Room access to student_documents, one checklist row per student.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StudentDocumentsDao {
    /** The student's checklist, re-emitted on changes; null while none is saved. */
    @Query("SELECT * FROM student_documents WHERE studentId = :studentId")
    fun observe(studentId: Long): Flow<StudentDocumentsEntity?>

    @Query("SELECT * FROM student_documents WHERE studentId = :studentId")
    suspend fun get(studentId: Long): StudentDocumentsEntity?

    @Query("SELECT * FROM student_documents")
    fun observeAll(): Flow<List<StudentDocumentsEntity>>

    /** Saves the student's checklist; it replaces any row the student already has. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: StudentDocumentsEntity)
}
