/*
 * Staff messages written by the app itself: a message sent now, one set to appear later (kept
 * under a known id and dated to its time), and withdrawing such a message.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.StaffCommsDao
import com.sollelor.juniorcollege.data.local.entity.StaffMessageEntity
import com.sollelor.juniorcollege.util.OfficeLogic

/** Posts staff messages. */
class MessageRepository(private val dao: StaffCommsDao) {

    /** Posts a message to all staff now; returns it. */
    suspend fun send(title: String, body: String, sentBy: String): StaffMessageEntity =
        StaffMessageEntity(title = title, body = body, sentBy = sentBy).also { dao.upsertMessage(it) }

    /** Posts [m] dated to its time, replacing an earlier message under the same id. */
    suspend fun schedule(m: OfficeLogic.ScheduledMessage, sentBy: String) {
        val old = dao.findMessage(m.uid)
        dao.upsertMessage(
            StaffMessageEntity(uid = m.uid, title = m.title, body = m.body, sentBy = sentBy, createdAt = m.at, remoteId = old?.remoteId)
        )
    }

    /** Withdraws the message kept under [uid], if any. */
    suspend fun cancel(uid: String) {
        val old = dao.findMessage(uid) ?: return
        dao.upsertMessage(old.copy(isDeleted = true))
    }
}
