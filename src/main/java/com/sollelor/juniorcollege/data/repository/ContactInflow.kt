/*
 * Records contacts the app makes for the office: when a parent has been messaged about a
 * student, the contact goes into the parent-contact log and the student's follow-ups due by then
 * are ticked off.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.ContactLogDao
import com.sollelor.juniorcollege.data.local.entity.ContactChannel
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity

/** Files contacts made from the app's message actions. */
class ContactInflow(private val dao: ContactLogDao) {

    /**
     * Logs that [userName] messaged the parents of [studentId] on [dateIso] (yyyy-MM-dd) and
     * ticks off that student's open follow-ups due on or before that day.
     */
    suspend fun followUpDone(dateIso: String, studentId: Long, userName: String) {
        val now = System.currentTimeMillis()
        dao.markFollowUpsDoneForStudent(studentId, dateIso, now)
        dao.upsert(
            ContactLogEntity(
                studentId = studentId, channel = ContactChannel.OTHER, contactDate = dateIso,
                reason = "Absence follow-up", note = "Message sent to parent", createdBy = userName, updatedAt = now,
            )
        )
    }
}
