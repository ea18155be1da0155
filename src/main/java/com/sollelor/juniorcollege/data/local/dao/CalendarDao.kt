/*
 * Reads and writes the college calendar: holidays and notice-board notices. Deleting only marks
 * the row deleted.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import com.sollelor.juniorcollege.data.local.entity.NoticeEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CalendarDao {
    /** Every holiday row, deleted ones included (callers filter), by date. */
    @Query("SELECT * FROM holidays ORDER BY date")
    fun observeHolidays(): Flow<List<HolidayEntity>>

    /** Number of live holidays on [date]; above 0 means the day is a holiday. */
    @Query("SELECT COUNT(*) FROM holidays WHERE date = :date AND isDeleted = 0")
    fun observeHolidayCount(date: String): Flow<Int>

    @Upsert
    suspend fun upsertHoliday(h: HolidayEntity)

    @Query("UPDATE holidays SET isDeleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDeleteHoliday(id: Long, now: Long)

    /** Sync mirror: every holiday row. */
    @Query("SELECT * FROM holidays")
    suspend fun allHolidaysForSync(): List<HolidayEntity>

    /** The newest [limit] live notices. */
    @Query("SELECT * FROM notices WHERE isDeleted = 0 ORDER BY noticeDate DESC, id DESC LIMIT :limit")
    fun observeLatestNotices(limit: Int): Flow<List<NoticeEntity>>

    @Query("SELECT * FROM notices WHERE isDeleted = 0 ORDER BY noticeDate DESC, id DESC")
    fun observeNotices(): Flow<List<NoticeEntity>>

    @Upsert
    suspend fun upsertNotice(n: NoticeEntity)

    @Query("UPDATE notices SET isDeleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDeleteNotice(id: Long, now: Long)
}
