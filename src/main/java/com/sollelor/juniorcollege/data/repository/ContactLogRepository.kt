/*
 * The parent-contact log for the dashboard: how many follow-ups have come due.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.ContactLogDao
import kotlinx.coroutines.flow.Flow

/** Reads the parent-contact log. */
class ContactLogRepository(private val dao: ContactLogDao) {

    /** Number of open follow-ups due today or earlier. */
    fun observeFollowUpsDueCount(): Flow<Int> = dao.observeFollowUpsDueCount(EnquiryRepository.today())
}
