/*
 * Stores a remote id on an existing section by copying its row from one snapshot and upserting it.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

class SectionRemoteIdSetter(private val repository: SyncRepository) {
    suspend fun update(id: Long, remoteId: String) {
        // Throws NoSuchElementException when no section has this id.
        val section = repository.masterDao.observeSections().first().first { it.id == id }
        repository.masterDao.upsertSection(
            section.copy(remoteId = remoteId)
        )
    }
}
