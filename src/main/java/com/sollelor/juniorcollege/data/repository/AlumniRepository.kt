/*
 * Alumni records, one per passed-out student.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.RecordsDao
import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import kotlinx.coroutines.flow.Flow

/** Reads and writes alumni records. */
class AlumniRepository(private val dao: RecordsDao) {

    /** Every alumni record. */
    fun observeAll(): Flow<List<AlumniEntity>> = dao.observeAlumni()

    /** Saves [e], stamped with the current time, replacing the student's earlier record. */
    suspend fun save(e: AlumniEntity) = dao.upsertAlumni(e.copy(updatedAtMillis = System.currentTimeMillis()))
}
