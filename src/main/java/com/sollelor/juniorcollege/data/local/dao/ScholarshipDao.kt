/*
 * Gives Room access to scholarships: the rows of one session as a Flow that re-emits on changes,
 * upsert by uid, and every row for the sync mirror.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.ScholarshipEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ScholarshipDao {
    /** The rows of [session] that are not deleted. */
    @Query("SELECT * FROM scholarships WHERE session = :session AND isDeleted = 0")
    fun observeForSession(session: String): Flow<List<ScholarshipEntity>>

    /** The row of [studentId] for [session], or null. */
    @Query("SELECT * FROM scholarships WHERE studentId = :studentId AND session = :session LIMIT 1")
    suspend fun get(studentId: Long, session: String): ScholarshipEntity?

    @Upsert
    suspend fun upsert(row: ScholarshipEntity)

    // Sync mirror: every row.
    @Query("SELECT * FROM scholarships")
    suspend fun getAllForSync(): List<ScholarshipEntity>
}
