/*
 * Notice-board notices for the dashboard.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.CalendarDao
import com.sollelor.juniorcollege.data.local.entity.NoticeEntity
import kotlinx.coroutines.flow.Flow

/** Reads the notice board. */
class NoticeRepository(private val dao: CalendarDao) {

    /** The newest [limit] live notices. */
    fun observeLatest(limit: Int): Flow<List<NoticeEntity>> = dao.observeLatestNotices(limit)
}
