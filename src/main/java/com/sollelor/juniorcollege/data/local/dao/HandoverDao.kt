/*
 * Gives Room access to certificate_handovers: a Flow of every row that re-emits on table changes,
 * and lookup by studentId. Its upsert inserts a new primary key and replaces an existing one;
 * upsertStamped does the same with a given last-changed time.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface HandoverDao {
    @Query("SELECT * FROM certificate_handovers")
    fun observeAll(): Flow<List<HandoverEntity>>

    @Query("SELECT * FROM certificate_handovers WHERE studentId = :studentId")
    suspend fun get(studentId: Long): HandoverEntity?

    @Upsert
    suspend fun upsert(handover: HandoverEntity)

    /** Writes [row] with its updatedAt set to [stamp], so a batch of rows shares one time. */
    suspend fun upsertStamped(row: HandoverEntity, stamp: Long) = upsert(row.copy(updatedAt = stamp))

    // Sync mirror: every row.
    @Query("SELECT * FROM certificate_handovers")
    suspend fun getAllForSync(): List<HandoverEntity>
}
