/*
 * Renames a stored batch: `first()` takes one snapshot of the batch list, the row is found by id,
 * and a copy carrying the new name is upserted.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

class BatchNameSetter(private val repository: SyncRepository) {
    suspend fun update(id: Long, nm: String) {
        val existing = repository.masterDao.observeBatches().first().firstOrNull { it.id == id }
        // An unknown id writes nothing.
        if (existing != null) {
            repository.masterDao.upsertBatch(
                existing.copy(name = nm)
            )
        }
    }
}
