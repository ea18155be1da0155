/*
 * Reads and writes what the office sends to staff: broadcast messages (with their push state)
 * formal staff notices, and staff meetings. Deleting a notice only marks it deleted.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.StaffMeetingEntity
import com.sollelor.juniorcollege.data.local.entity.StaffMessageEntity
import com.sollelor.juniorcollege.data.local.entity.StaffNoticeEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StaffCommsDao {
    @Upsert
    suspend fun upsertMessage(m: StaffMessageEntity)

    @Upsert
    suspend fun upsertMessages(m: List<StaffMessageEntity>)

    /** Messages, newest first. */
    @Query("SELECT * FROM staff_messages WHERE isDeleted = 0 ORDER BY createdAt DESC")
    fun observeMessages(): Flow<List<StaffMessageEntity>>

    /** Messages created at or after [since] (epoch ms), oldest first. */
    @Query("SELECT * FROM staff_messages WHERE isDeleted = 0 AND createdAt >= :since ORDER BY createdAt")
    suspend fun messagesSince(since: Long): List<StaffMessageEntity>

    @Query("SELECT * FROM staff_messages WHERE uid = :uid")
    suspend fun findMessage(uid: String): StaffMessageEntity?

    @Upsert
    suspend fun upsertNotice(n: StaffNoticeEntity)

    /** Staff notices, newest date first. */
    @Query("SELECT * FROM staff_notices WHERE isDeleted = 0 ORDER BY date DESC, updatedAt DESC")
    fun observeNotices(): Flow<List<StaffNoticeEntity>>

    @Query("UPDATE staff_notices SET isDeleted = 1, updatedAt = :now WHERE uid = :uid")
    suspend fun softDeleteNotice(uid: String, now: Long)

    /** Sync mirror: every notice, deleted ones included. */
    @Query("SELECT * FROM staff_notices")
    suspend fun allNoticesForSync(): List<StaffNoticeEntity>

    @Upsert
    suspend fun upsertMeeting(m: StaffMeetingEntity)

    /** Staff meetings, latest date first. */
    @Query("SELECT * FROM staff_meetings WHERE isDeleted = 0 ORDER BY date DESC, updatedAt DESC")
    fun observeMeetings(): Flow<List<StaffMeetingEntity>>
}
