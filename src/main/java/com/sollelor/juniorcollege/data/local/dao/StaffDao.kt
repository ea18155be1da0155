/*
 * Reads and writes staff records: the live directory, one by id or by linked login, and the rows
 * for sync. Deleting only marks the row deleted.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StaffDao {
    /** Inserts or updates; returns the new row id, or -1 when an existing row was updated. */
    @Upsert
    suspend fun upsert(staff: StaffEntity): Long

    /** Staff that are not deleted (active or not), by name. */
    @Query("SELECT * FROM staff WHERE isDeleted = 0 ORDER BY staffName COLLATE NOCASE")
    fun observeAll(): Flow<List<StaffEntity>>

    @Query("SELECT * FROM staff WHERE id = :id")
    suspend fun getById(id: Long): StaffEntity?

    /** The staff record linked to a login username, ignoring case. */
    @Query("SELECT * FROM staff WHERE isDeleted = 0 AND login != '' AND LOWER(login) = LOWER(:login) LIMIT 1")
    suspend fun findByLogin(login: String): StaffEntity?

    @Query("UPDATE staff SET isDeleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /** Sync mirror: every row, deleted ones included. */
    @Query("SELECT * FROM staff")
    suspend fun getAllForSync(): List<StaffEntity>

    @Query("UPDATE staff SET remoteId = :remoteId WHERE id = :id")
    suspend fun setRemoteId(id: Long, remoteId: String)
}
