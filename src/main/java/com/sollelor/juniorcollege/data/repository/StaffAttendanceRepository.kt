/*
 * Staff attendance for the screens: the marks of a day, one staff member's mark for a day, and
 * saving marks. The table keeps one mark per staff member and day, so a saved mark takes the id of
 * the row already there for that day and replaces it.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.StaffAttendanceDao
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import kotlinx.coroutines.flow.Flow

/** Reads and writes staff attendance marks. */
class StaffAttendanceRepository(private val dao: StaffAttendanceDao) {

    /** The marks of one day (yyyy-MM-dd). */
    fun observeForDate(date: String): Flow<List<StaffAttendanceEntity>> = dao.observeForDate(date)

    /** The marks of one day; the same as [observeForDate]. */
    fun observeDay(date: String): Flow<List<StaffAttendanceEntity>> = observeForDate(date)

    /** The marks of every day from [from] to [to] (yyyy-MM-dd, both included). */
    fun observeRange(from: String, to: String): Flow<List<StaffAttendanceEntity>> = dao.observeRange(from, to)

    /** Every mark of one member of staff, newest day first. */
    fun observeHistory(staffId: Long): Flow<List<StaffAttendanceEntity>> = dao.observeHistoryForStaff(staffId)

    /** The mark of [staffId] on [date], or null. */
    suspend fun find(staffId: Long, date: String): StaffAttendanceEntity? = dao.findByStaffAndDate(staffId, date)

    /**
     * Saves [list], each replacing the mark already kept for its staff member and day (keeping
     * that row's id and, when the new mark has none, its remoteId link).
     */
    suspend fun saveAttendance(list: List<StaffAttendanceEntity>) {
        dao.upsertAll(list.map { r ->
            val old = find(r.staffId, r.date) ?: return@map r
            r.copy(id = old.id, remoteId = r.remoteId ?: old.remoteId)
        })
    }
}
