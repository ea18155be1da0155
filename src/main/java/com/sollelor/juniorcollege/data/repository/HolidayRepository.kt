/*
 * College holidays for the screens.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.CalendarDao
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import kotlinx.coroutines.flow.Flow

/** Reads the holiday calendar. */
class HolidayRepository(private val dao: CalendarDao) {

    /** Every holiday row by date, deleted ones included (callers filter on isDeleted). */
    fun observeAll(): Flow<List<HolidayEntity>> = dao.observeHolidays()
}
