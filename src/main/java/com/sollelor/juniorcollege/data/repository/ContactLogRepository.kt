/*
 * The parent-contact log: how many follow-ups have come due (dashboard), and one student's log
 * with its adding, ticking off and deleting (student contact log).
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.ContactLogDao
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import kotlinx.coroutines.flow.Flow

/** Reads and writes the parent-contact log. */
class ContactLogRepository(private val dao: ContactLogDao) {

    /** Number of open follow-ups due today or earlier. */
    fun observeFollowUpsDueCount(): Flow<Int> = dao.observeFollowUpsDueCount(EnquiryRepository.today())

    /** Every live contact, newest first. */
    fun observeAll(): Flow<List<ContactLogEntity>> = dao.observeAll()

    /** One student's contacts, newest first. */
    fun observeForStudent(studentId: Long): Flow<List<ContactLogEntity>> = dao.observeForStudent(studentId)

    /** Saves [e] (new or changed), stamped now. */
    suspend fun save(e: ContactLogEntity) = dao.upsert(e.copy(updatedAt = System.currentTimeMillis()))

    /** Ticks off the follow-up of [uid]. */
    suspend fun markFollowUpDone(uid: String) = dao.markFollowUpDone(uid, System.currentTimeMillis())

    /** Moves [uid] to the deleted rows. */
    suspend fun delete(uid: String) = dao.softDelete(uid, System.currentTimeMillis())

    /** Deleted contacts (the recycle bin). */
    fun observeDeleted(): Flow<List<ContactLogEntity>> = dao.observeDeleted()

    /** Brings the deleted contact [uid] back. */
    suspend fun restore(uid: String) = dao.restore(uid, System.currentTimeMillis())
}
