/*
 * Reads and upserts exam rooms, with a name-ordered Flow for screens and an unfiltered list for
 * sync.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ExamRoomDao {
    /** Live rooms for screens; deleted rooms stay only in the sync list. */
    @Query("SELECT * FROM examRooms WHERE isDeleted = 0 ORDER BY name")
    fun observeAll(): Flow<List<ExamRoomEntity>>

    /**
     * Matches the name exactly under SQLite's default case-sensitive comparison.
     * findByNameIgnoreCase uses NOCASE, which folds only ASCII letters, so 'Lab A' matches 'lab
     * a'.
     */
    @Query("SELECT * FROM examRooms WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): ExamRoomEntity?

    @Query("SELECT * FROM examRooms WHERE name = :name COLLATE NOCASE LIMIT 1")
    suspend fun findByNameIgnoreCase(name: String): ExamRoomEntity?

    @Query("SELECT * FROM examRooms WHERE id = :id")
    suspend fun findById(id: Long): ExamRoomEntity?

    @Upsert
    suspend fun upsert(room: ExamRoomEntity)

    @Query("SELECT * FROM examRooms")
    suspend fun getAllForSync(): List<ExamRoomEntity>
}
