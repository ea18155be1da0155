/*
 * Reads and writes student attendance marks (one per student and day, dates as yyyy-MM-dd text):
 * the marks of a day, of a date window or of one student, per-student totals over a window, day
 * counts for the dashboard, and the upload backlog (rows whose remoteId is still null).
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import kotlinx.coroutines.flow.Flow

/** Per-student attendance over a window: days present and days marked. */
data class StudentAttendanceAgg(val studentId: Long, val present: Int, val total: Int)

@Dao
interface AttendanceDao {
    /**
     * Saves marks. A mark for a student and day that already has one replaces it, and comes back
     * with a null remoteId (when the caller passes none) so that it is uploaded again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAll(rows: List<AttendanceEntity>)

    /** The marks of one day. */
    @Query("SELECT * FROM attendance WHERE date = :date ORDER BY studentId")
    fun observeForDate(date: String): Flow<List<AttendanceEntity>>

    /** The marks of one day, read once. */
    @Query("SELECT * FROM attendance WHERE date = :date ORDER BY studentId")
    suspend fun getForDate(date: String): List<AttendanceEntity>

    /** The marks of an inclusive date window, by date then student. */
    @Query("SELECT * FROM attendance WHERE date BETWEEN :from AND :to ORDER BY date, studentId")
    fun observeForDateRange(from: String, to: String): Flow<List<AttendanceEntity>>

    /** Every mark of one student, newest day first. */
    @Query("SELECT * FROM attendance WHERE studentId = :studentId ORDER BY date DESC")
    fun observeHistoryForStudent(studentId: Long): Flow<List<AttendanceEntity>>

    /**
     * Days present and days marked per student in an inclusive date window. Marks on a Sunday or
     * on a holiday (not deleted) are left out of these counts, here and in [studentDaysInRange].
     */
    @Query("""
        SELECT studentId,
               SUM(CASE WHEN status = 'PRESENT' THEN 1 ELSE 0 END) AS present,
               COUNT(*) AS total
        FROM attendance WHERE date BETWEEN :from AND :to
          AND strftime('%w', date) != '0' AND date NOT IN (SELECT date FROM holidays WHERE isDeleted = 0)
        GROUP BY studentId
    """)
    fun observeAggregateByStudentInRange(from: String, to: String): Flow<List<StudentAttendanceAgg>>

    /** [observeAggregateByStudentInRange], read once. */
    @Query("""
        SELECT studentId,
               SUM(CASE WHEN status = 'PRESENT' THEN 1 ELSE 0 END) AS present,
               COUNT(*) AS total
        FROM attendance WHERE date BETWEEN :from AND :to
          AND strftime('%w', date) != '0' AND date NOT IN (SELECT date FROM holidays WHERE isDeleted = 0)
        GROUP BY studentId
    """)
    suspend fun aggregateByStudentForRange(from: String, to: String): List<StudentAttendanceAgg>

    /** One student's days present and days marked in an inclusive window; 0/0 when none. */
    @Query("""
        SELECT COALESCE(SUM(CASE WHEN status = 'PRESENT' THEN 1 ELSE 0 END), 0) AS present,
               COUNT(*) AS marked
        FROM attendance WHERE studentId = :studentId AND date BETWEEN :from AND :to
          AND strftime('%w', date) != '0' AND date NOT IN (SELECT date FROM holidays WHERE isDeleted = 0)
    """)
    fun observeStudentDaysInRange(studentId: Long, from: String, to: String): Flow<StudentDaysCount>

    /** [observeStudentDaysInRange], read once. */
    @Query("""
        SELECT COALESCE(SUM(CASE WHEN status = 'PRESENT' THEN 1 ELSE 0 END), 0) AS present,
               COUNT(*) AS marked
        FROM attendance WHERE studentId = :studentId AND date BETWEEN :from AND :to
          AND strftime('%w', date) != '0' AND date NOT IN (SELECT date FROM holidays WHERE isDeleted = 0)
    """)
    suspend fun studentDaysInRange(studentId: Long, from: String, to: String): StudentDaysCount

    /** Number of students marked on a day. */
    @Query("SELECT COUNT(*) FROM attendance WHERE date = :date")
    fun observeTotalForDate(date: String): Flow<Int>

    /** Number of students marked present on a day. */
    @Query("SELECT COUNT(*) FROM attendance WHERE date = :date AND status = 'PRESENT'")
    fun observePresentForDate(date: String): Flow<Int>

    /** Number of students marked absent on a day. */
    @Query("SELECT COUNT(*) FROM attendance WHERE date = :date AND status = 'ABSENT'")
    fun observeAbsentForDate(date: String): Flow<Int>

    /** Number of marks not yet uploaded. */
    @Query("SELECT COUNT(*) FROM attendance WHERE remoteId IS NULL")
    fun observeNotUploaded(): Flow<Int>

    /** The marks not yet uploaded, oldest day first. */
    @Query("SELECT * FROM attendance WHERE remoteId IS NULL ORDER BY date, id")
    suspend fun getNotUploaded(): List<AttendanceEntity>

    /** Links a mark to its uploaded copy. */
    @Query("UPDATE attendance SET remoteId = :remoteId WHERE id = :id")
    suspend fun setRemoteId(id: Long, remoteId: String)
}
