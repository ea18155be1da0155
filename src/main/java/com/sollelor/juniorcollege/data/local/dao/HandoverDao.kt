/*
 * Gives Room access to handovers: a Flow of every row that re-emits on table changes, and lookup
 * by id. Its upsert inserts a new primary key and replaces an existing one.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface HandoverDao {
    @Query("SELECT * FROM handovers")
    fun observeAll(): Flow<List<HandoverEntity>>

    @Query("SELECT * FROM handovers WHERE id = :id")
    suspend fun get(id: Long): HandoverEntity?

    @Upsert
    suspend fun upsert(handover: HandoverEntity)

    // Sync mirror: every row.
    @Query("SELECT * FROM handovers")
    suspend fun getAllForSync(): List<HandoverEntity>
}
