/*
 * Each student's admission document checklist (originals and copies held, a document taken out),
 * one row per student.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.StudentDocumentsDao
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import kotlinx.coroutines.flow.Flow

/** Document checklists, over [StudentDocumentsDao]. */
class StudentDocumentsRepository(private val dao: StudentDocumentsDao) {
    /** The student's checklist, following changes; null while none is saved. */
    fun observe(studentId: Long): Flow<StudentDocumentsEntity?> = dao.observe(studentId)

    /** The student's checklist; null while none is saved. */
    suspend fun get(studentId: Long): StudentDocumentsEntity? = dao.get(studentId)

    /** Every saved checklist. */
    fun observeAll(): Flow<List<StudentDocumentsEntity>> = dao.observeAll()

    /** Saves [e] as the student's checklist, stamped now; its remoteId is kept from the stored row when [e] has none. */
    suspend fun save(e: StudentDocumentsEntity) {
        val stored = dao.get(e.studentId)
        dao.upsert(e.copy(id = stored?.id ?: e.id, remoteId = e.remoteId ?: stored?.remoteId,
            updatedAt = System.currentTimeMillis()))
    }
}
