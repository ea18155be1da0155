/*
 * Board exam results, one per student.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.RecordsDao
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import kotlinx.coroutines.flow.Flow

/** Reads and writes board results. */
class BoardResultRepository(private val dao: RecordsDao) {

    /** Every board result. */
    fun observeAll(): Flow<List<BoardResultEntity>> = dao.observeBoardResults()

    /** Saves the result of [e]'s student, replacing any earlier one. */
    suspend fun upsert(e: BoardResultEntity) = dao.upsertBoardResult(e)
}
