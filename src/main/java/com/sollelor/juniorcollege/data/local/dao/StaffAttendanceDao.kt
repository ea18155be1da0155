/*
 * Reads and writes staff attendance marks, each found by staffId and a date string, as Flows per
 * day, per date window or per staff history. Non-manual marks can be cleared over a window. A null
 * remoteId marks a row that has not been uploaded until setRemoteId links it.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StaffAttendanceDao {
    /**
     * Dates are matched and range-compared as text, so a window is only chronological when the
     * stored date strings sort in date order.
     */
    @Query("SELECT * FROM staff_attendance WHERE date = :date")
    fun observeForDate(date: String): Flow<List<StaffAttendanceEntity>>

    // Inclusive date window.
    @Query("SELECT * FROM staff_attendance WHERE date BETWEEN :fromDate AND :toDate")
    fun observeRange(fromDate: String, toDate: String): Flow<List<StaffAttendanceEntity>>

    @Query("SELECT * FROM staff_attendance WHERE staffId = :staffId AND date = :date LIMIT 1")
    suspend fun findByStaffAndDate(staffId: Long, date: String): StaffAttendanceEntity?

    @Query("SELECT * FROM staff_attendance WHERE staffId = :staffId ORDER BY date DESC")
    fun observeHistoryForStaff(staffId: Long): Flow<List<StaffAttendanceEntity>>

    // Sync mirror: every row.
    @Query("SELECT * FROM staff_attendance")
    suspend fun getAllForSync(): List<StaffAttendanceEntity>

    // Removes the non-manual marks of one staff member in an inclusive date window.
    @Query("DELETE FROM staff_attendance WHERE staffId = :staffId AND date BETWEEN :from AND :to AND source != 'MANUAL'")
    suspend fun deleteLeaveMarks(staffId: Long, from: String, to: String)

    @Query("UPDATE staff_attendance SET remoteId = :remoteId WHERE id = :id")
    suspend fun setRemoteId(id: Long, remoteId: String)

    @Upsert
    suspend fun upsert(record: StaffAttendanceEntity)

    @Upsert
    suspend fun upsertAll(records: List<StaffAttendanceEntity>)

    /**
     * Counts only that staff member's rows that still lack a remoteId.
     */
    @Query("SELECT COUNT(*) FROM staff_attendance WHERE staffId = :staffId AND remoteId IS NULL")
    suspend fun countPendingUpload(staffId: Long): Int
}
