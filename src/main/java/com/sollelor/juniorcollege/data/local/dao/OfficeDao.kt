/*
 * Reads and writes the office's staff-side records: student achievements, staff leave requests,
 * the lesson log, invigilation duties and counts, and requests waiting for an administrator
 * (deletions and password resets). Deleting only marks the row deleted. Deciding a leave also
 * reads the holidays and writes the staff member's LEAVE marks in staff attendance.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.DeleteRequestEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationCountEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.LessonLogEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OfficeDao {
    // ── Achievements ──

    /** Live achievements, newest first. */
    @Query("SELECT * FROM achievements WHERE isDeleted = 0 ORDER BY date DESC, updatedAt DESC")
    fun observeAchievements(): Flow<List<AchievementEntity>>

    @Upsert
    suspend fun upsertAchievement(a: AchievementEntity)

    @Query("UPDATE achievements SET isDeleted = 1, updatedAt = :now WHERE uid = :uid")
    suspend fun softDeleteAchievement(uid: String, now: Long)

    // ── Leave requests ──

    /** Live leave requests, latest start first. */
    @Query("SELECT * FROM leave_requests WHERE isDeleted = 0 ORDER BY fromDate DESC, id DESC")
    fun observeLeaves(): Flow<List<LeaveRequestEntity>>

    @Query("SELECT * FROM leave_requests WHERE id = :id")
    suspend fun getLeave(id: Long): LeaveRequestEntity?

    /** Inserts or updates; returns the new row id, or -1 when an existing row was updated. */
    @Upsert
    suspend fun upsertLeave(l: LeaveRequestEntity): Long

    /** Sync mirror: every leave row. */
    @Query("SELECT * FROM leave_requests")
    suspend fun allLeavesForSync(): List<LeaveRequestEntity>

    /** Dates of the holidays not deleted. */
    @Query("SELECT date FROM holidays WHERE isDeleted = 0")
    suspend fun holidayDates(): List<String>

    /** The staff attendance mark of [staffId] on [date], or null. */
    @Query("SELECT * FROM staff_attendance WHERE staffId = :staffId AND date = :date LIMIT 1")
    suspend fun findStaffMark(staffId: Long, date: String): StaffAttendanceEntity?

    @Upsert
    suspend fun upsertStaffMarks(rows: List<StaffAttendanceEntity>)

    /** Removes the marks an approved leave made for [staffId] from [from] to [to] (inclusive). */
    @Query("DELETE FROM staff_attendance WHERE staffId = :staffId AND date BETWEEN :from AND :to AND source = 'LEAVE'")
    suspend fun deleteStaffLeaveMarks(staffId: Long, from: String, to: String)

    // ── Lesson log ──

    /** Live lesson-log lines, newest first. */
    @Query("SELECT * FROM lesson_logs WHERE isDeleted = 0 ORDER BY date DESC, period DESC, id DESC")
    fun observeLessons(): Flow<List<LessonLogEntity>>

    @Upsert
    suspend fun upsertLesson(l: LessonLogEntity)

    @Query("UPDATE lesson_logs SET isDeleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDeleteLesson(id: Long, now: Long)

    // ── Invigilation ──

    /** Live duties of one exam, by day, sitting and room. */
    @Query("SELECT * FROM invigilation_duties WHERE examName = :examName AND isDeleted = 0 ORDER BY date, session, roomName")
    fun observeDuties(examName: String): Flow<List<InvigilationDutyEntity>>

    @Upsert
    suspend fun upsertDuties(duties: List<InvigilationDutyEntity>)

    /** Duty counts, most duties first. */
    @Query("SELECT * FROM invigilation_counts ORDER BY duties DESC, staffName COLLATE NOCASE")
    fun observeDutyCounts(): Flow<List<InvigilationCountEntity>>

    @Upsert
    suspend fun upsertDutyCounts(counts: List<InvigilationCountEntity>)

    // ── Requests for review ──

    /** Every request, newest first; callers filter by table and status. */
    @Query("SELECT * FROM delete_requests ORDER BY requestedAt DESC")
    fun observeDeleteRequests(): Flow<List<DeleteRequestEntity>>

    @Upsert
    suspend fun upsertDeleteRequest(r: DeleteRequestEntity)

    /** Records the review of one request. */
    @Query("UPDATE delete_requests SET status = :status, reviewedBy = :by, reviewedAt = :at, updatedAt = :at WHERE uid = :uid")
    suspend fun reviewDeleteRequest(uid: String, status: String, by: String, at: Long)
}
