/*
 * Reads and writes college events. Deleting only marks the row deleted.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.EventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {
    /** Live events, the soonest date first. */
    @Query("SELECT * FROM events WHERE isDeleted = 0 ORDER BY eventDate, id")
    fun observeEvents(): Flow<List<EventEntity>>

    /** One event, or null when there is none with [id]. */
    @Query("SELECT * FROM events WHERE id = :id")
    fun observeEvent(id: Long): Flow<EventEntity?>

    @Query("SELECT * FROM events WHERE id = :id")
    suspend fun getEvent(id: Long): EventEntity?

    @Upsert
    suspend fun upsertEvent(e: EventEntity)

    @Query("UPDATE events SET isDeleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDeleteEvent(id: Long, now: Long)
}
