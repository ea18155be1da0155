/*
 * Reads and writes what is kept about students after the board exams: board results and alumni
 * records, one row of each per student.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordsDao {
    @Query("SELECT * FROM board_results")
    fun observeBoardResults(): Flow<List<BoardResultEntity>>

    @Query("SELECT * FROM board_results WHERE studentId = :studentId")
    suspend fun getBoardResult(studentId: Long): BoardResultEntity?

    @Upsert
    suspend fun upsertBoardResult(e: BoardResultEntity)

    @Query("SELECT * FROM alumni")
    fun observeAlumni(): Flow<List<AlumniEntity>>

    @Upsert
    suspend fun upsertAlumni(e: AlumniEntity)
}
