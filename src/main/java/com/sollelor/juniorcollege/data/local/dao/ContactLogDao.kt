/*
 * Reads and writes the log of contacts with students' families, and counts the follow-ups that
 * have come due. Deleting only marks the row deleted.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactLogDao {
    @Upsert
    suspend fun upsert(e: ContactLogEntity)

    /** One student's contacts, newest first. */
    @Query("SELECT * FROM contact_logs WHERE studentId = :studentId AND isDeleted = 0 ORDER BY contactDate DESC, updatedAt DESC")
    fun observeForStudent(studentId: Long): Flow<List<ContactLogEntity>>

    /** Every live contact, newest first. */
    @Query("SELECT * FROM contact_logs WHERE isDeleted = 0 ORDER BY contactDate DESC, updatedAt DESC")
    fun observeAll(): Flow<List<ContactLogEntity>>

    /** Open follow-ups whose day is on or before [today] (yyyy-MM-dd). */
    @Query("""
        SELECT COUNT(*) FROM contact_logs
        WHERE isDeleted = 0 AND followUpDone = 0 AND followUpDate != '' AND followUpDate <= :today
    """)
    fun observeFollowUpsDueCount(today: String): Flow<Int>

    @Query("UPDATE contact_logs SET followUpDone = 1, updatedAt = :now WHERE uid = :uid")
    suspend fun markFollowUpDone(uid: String, now: Long)

    /** Ticks off a student's open follow-ups due on or before [upTo]; returns how many. */
    @Query("""
        UPDATE contact_logs SET followUpDone = 1, updatedAt = :now
        WHERE studentId = :studentId AND isDeleted = 0 AND followUpDone = 0 AND followUpDate != '' AND followUpDate <= :upTo
    """)
    suspend fun markFollowUpsDoneForStudent(studentId: Long, upTo: String, now: Long): Int

    @Query("UPDATE contact_logs SET isDeleted = 1, updatedAt = :now WHERE uid = :uid")
    suspend fun softDelete(uid: String, now: Long)

    /** Sync mirror: every row, deleted ones included. */
    @Query("SELECT * FROM contact_logs")
    suspend fun getAllForSync(): List<ContactLogEntity>

    /** Contacts in the recycle bin (deleted), newest change first. */
    @Query("SELECT * FROM contact_logs WHERE isDeleted = 1 ORDER BY updatedAt DESC")
    fun observeDeleted(): Flow<List<ContactLogEntity>>

    @Query("UPDATE contact_logs SET isDeleted = 0, updatedAt = :now WHERE uid = :uid")
    suspend fun restore(uid: String, now: Long)
}
