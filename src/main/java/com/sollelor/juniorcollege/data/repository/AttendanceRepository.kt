/*
 * Student attendance for the screens: the marks of a day, a date window or one student, per-student
 * totals over a window, the dashboard's day counts and the number of marks not yet uploaded.
 * Dates are yyyy-MM-dd text; windows include both ends.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.AttendanceDao
import com.sollelor.juniorcollege.data.local.dao.StudentAttendanceAgg
import com.sollelor.juniorcollege.data.local.dao.StudentDaysCount
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import kotlinx.coroutines.flow.Flow

/** Reads student attendance marks. */
class AttendanceRepository(private val dao: AttendanceDao) {

    /** The marks of one day. */
    fun observeForDate(date: String): Flow<List<AttendanceEntity>> = dao.observeForDate(date)

    /** The marks from [from] to [to], by date then student. */
    fun observeForDateRange(from: String, to: String): Flow<List<AttendanceEntity>> =
        dao.observeForDateRange(from, to)

    /** Every mark of one student, newest day first. */
    fun observeHistoryForStudent(studentId: Long): Flow<List<AttendanceEntity>> =
        dao.observeHistoryForStudent(studentId)

    /** Days present and days marked per student from [from] to [to]. */
    fun observeAggregateByStudentInRange(from: String, to: String): Flow<List<StudentAttendanceAgg>> =
        dao.observeAggregateByStudentInRange(from, to)

    /** [observeAggregateByStudentInRange], read once. */
    suspend fun aggregateByStudentForRange(from: String, to: String): List<StudentAttendanceAgg> =
        dao.aggregateByStudentForRange(from, to)

    /** One student's days present and days marked from [from] to [to]. */
    fun observeStudentDaysInRange(studentId: Long, from: String, to: String): Flow<StudentDaysCount> =
        dao.observeStudentDaysInRange(studentId, from, to)

    /** [observeStudentDaysInRange], read once. */
    suspend fun studentDaysInRange(studentId: Long, from: String, to: String): StudentDaysCount =
        dao.studentDaysInRange(studentId, from, to)

    /** Number of students marked on [date]. */
    fun observeTotalForDate(date: String): Flow<Int> = dao.observeTotalForDate(date)

    /** Number of students marked present on [date]. */
    fun observePresentForDate(date: String): Flow<Int> = dao.observePresentForDate(date)

    /** Number of students marked absent on [date]. */
    fun observeAbsentForDate(date: String): Flow<Int> = dao.observeAbsentForDate(date)

    /** Number of marks not yet uploaded. */
    fun observeNotUploaded(): Flow<Int> = dao.observeNotUploaded()

    /** The marks of one day, read once. */
    suspend fun getForDate(date: String): List<AttendanceEntity> = dao.getForDate(date)

    /** Saves marks; a student's mark for a day replaces the earlier one and waits for upload again. */
    suspend fun saveAll(rows: List<AttendanceEntity>) = dao.saveAll(rows)
}
