/*
 * College holidays for the screens.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.CalendarDao
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Reads and writes the holiday calendar. */
class HolidayRepository(private val dao: CalendarDao) {

    /** Every holiday row by date, deleted ones included (callers filter on isDeleted). */
    fun observeAll(): Flow<List<HolidayEntity>> = dao.observeHolidays()

    /** Live holidays by date. */
    fun observeLive(): Flow<List<HolidayEntity>> = dao.observeHolidays().map { list -> list.filter { !it.isDeleted } }

    /**
     * Adds a holiday on [date] (yyyy-MM-dd) for [note]; false (nothing saved) when the date is
     * blank or already a holiday.
     */
    suspend fun add(date: String, note: String): Boolean {
        if (date.isBlank() || dao.observeHolidayCount(date).first() > 0) return false
        dao.upsertHoliday(HolidayEntity(date = date, note = note.trim()))
        return true
    }

    /** Marks the holiday deleted. */
    suspend fun delete(id: Long) = dao.softDeleteHoliday(id, System.currentTimeMillis())
}
