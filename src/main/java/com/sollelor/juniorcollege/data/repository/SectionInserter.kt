/*
 * Adds a new section row holding a name and remote id.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.entity.SectionEntity

class SectionInserter(private val repository: SyncRepository) {
    suspend fun insert(name: String, remoteId: String) {
        // No id is passed, so the entity's default id is used.
        repository.masterDao.upsertSection(
            SectionEntity(
                name = name,
                remoteId = remoteId
            )
        )
    }
}
