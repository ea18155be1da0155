/*
 * Admissions enquiries for the screens: one by id, the live list, saving (stamped with the time of
 * the change), deleting (the row is only marked deleted) and the number of follow-ups that have
 * come due. The companion keeps the note log's line format and today's date.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.EnquiryDao
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/** Reads and writes admissions enquiries. */
class EnquiryRepository(private val dao: EnquiryDao) {

    /** The enquiry with [id], or null. */
    suspend fun get(id: Long): EnquiryEntity? = dao.get(id)

    /** Enquiries not deleted, most recently changed first. */
    fun observeAll(): Flow<List<EnquiryEntity>> = dao.observeAll()

    /** Saves [e] (a new one when its id is 0), stamped with the current time. */
    suspend fun save(e: EnquiryEntity) {
        dao.upsert(e.copy(updatedAt = System.currentTimeMillis()))
    }

    /** Marks [e] deleted. */
    suspend fun delete(e: EnquiryEntity) = dao.softDelete(e.id, System.currentTimeMillis())

    /** Number of open enquiries whose follow-up day is today or earlier. */
    fun observeFollowUpsDueCount(): Flow<Int> = dao.observeFollowUpsDueCount(today())

    companion object {
        /** Today as yyyy-MM-dd. */
        fun today(): String = LocalDate.now().toString()

        /**
         * Puts a new line "[today] user: text" on top of the note log [notes] (newest first);
         * "2026-05-02 Rao: Called back" above the older lines.
         */
        fun appendNote(notes: String, user: String, text: String): String {
            val line = "${today()} ${user.ifBlank { "—" }}: $text"
            return if (notes.isBlank()) line else "$line\n$notes"
        }
    }
}
