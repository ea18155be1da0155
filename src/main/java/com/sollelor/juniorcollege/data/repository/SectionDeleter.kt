/*
 * Deletes a section by id, first finding its full row in one snapshot of the section list.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

class SectionDeleter(private val repository: SyncRepository) {
    suspend fun delete(id: Long) {
        val existing = repository.masterDao.observeSections().first().firstOrNull { it.id == id }
        // A missing id is skipped without error.
        if (existing != null) {
            repository.masterDao.deleteSection(existing)
        }
    }
}
