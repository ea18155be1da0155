/*
 * College events for the screens: list, one event, save (add or edit) and delete.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.EventDao
import com.sollelor.juniorcollege.data.local.entity.EventEntity
import kotlinx.coroutines.flow.Flow

/** Reads and writes college events. */
class EventRepository(private val dao: EventDao) {

    /** Live events by date. */
    fun observeAll(): Flow<List<EventEntity>> = dao.observeEvents()

    /** The event with [id]; null when it does not exist. */
    fun observe(id: Long): Flow<EventEntity?> = dao.observeEvent(id)

    /** The event with [id], or null. */
    suspend fun get(id: Long): EventEntity? = dao.getEvent(id)

    /** Adds [e] (id 0) or writes it over the event with its id; the texts are trimmed. */
    suspend fun save(e: EventEntity) = dao.upsertEvent(
        e.copy(title = e.title.trim(), details = e.details.trim(), updatedAt = System.currentTimeMillis())
    )

    /** Marks the event deleted. */
    suspend fun delete(id: Long) = dao.softDeleteEvent(id, System.currentTimeMillis())
}
