/*
 * Renames a stored section: `first()` takes one snapshot of the section list, the row is matched
 * by id, and a copy with the new name is upserted.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

class SectionNameSetter(private val repository: SyncRepository) {
    suspend fun update(id: Long, nm: String) {
        val existing = repository.masterDao.observeSections().first().firstOrNull { it.id == id }
        // An unknown id writes nothing.
        if (existing != null) {
            repository.masterDao.upsertSection(
                existing.copy(name = nm)
            )
        }
    }
}
