/*
 * Reads and writes admissions enquiries: one by id, the live list, the number of open enquiries
 * whose follow-up day has come, and the rows for sync. Deleting only marks the row deleted.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EnquiryDao {
    /** Inserts or updates; returns the new row id, or -1 when an existing row was updated. */
    @Upsert
    suspend fun upsert(e: EnquiryEntity): Long

    @Query("SELECT * FROM enquiries WHERE id = :id")
    suspend fun get(id: Long): EnquiryEntity?

    /** Enquiries that are not deleted, most recently changed first. */
    @Query("SELECT * FROM enquiries WHERE isDeleted = 0 ORDER BY updatedAt DESC, id DESC")
    fun observeAll(): Flow<List<EnquiryEntity>>

    @Query("UPDATE enquiries SET isDeleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /**
     * Open enquiries (not enrolled or left, under any of the names EnquiryStatus.normalize reads
     * as those) with a follow-up day on or before [today] (yyyy-MM-dd).
     */
    @Query("""
        SELECT COUNT(*) FROM enquiries
        WHERE isDeleted = 0 AND followUpDate != '' AND followUpDate <= :today
          AND UPPER(TRIM(status)) NOT IN ('ENROLLED','ADMITTED','JOINED','LEFT','DROPPED','LOST','CLOSED')
    """)
    fun observeFollowUpsDueCount(today: String): Flow<Int>

    /** Sync mirror: every row, deleted ones included. */
    @Query("SELECT * FROM enquiries")
    suspend fun getAllForSync(): List<EnquiryEntity>

    @Query("SELECT * FROM enquiries WHERE remoteId = :remoteId LIMIT 1")
    suspend fun findByRemoteId(remoteId: String): EnquiryEntity?

    @Query("UPDATE enquiries SET remoteId = :remoteId WHERE id = :id")
    suspend fun setRemoteId(id: Long, remoteId: String)
}
