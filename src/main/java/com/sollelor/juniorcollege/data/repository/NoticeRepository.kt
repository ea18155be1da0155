/*
 * Notice-board notices for the dashboard.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.CalendarDao
import com.sollelor.juniorcollege.data.local.entity.NoticeEntity
import kotlinx.coroutines.flow.Flow

/** Reads and writes the notice board. */
class NoticeRepository(private val dao: CalendarDao) {

    /** The newest [limit] live notices. */
    fun observeLatest(limit: Int): Flow<List<NoticeEntity>> = dao.observeLatestNotices(limit)

    /** Every live notice, newest first. */
    fun observeAll(): Flow<List<NoticeEntity>> = dao.observeNotices()

    /** Posts a notice dated [date] (yyyy-MM-dd) by [postedBy]; the texts are trimmed. */
    suspend fun add(title: String, body: String, date: String, postedBy: String) =
        dao.upsertNotice(NoticeEntity(title = title.trim(), body = body.trim(), noticeDate = date, postedBy = postedBy))
}
