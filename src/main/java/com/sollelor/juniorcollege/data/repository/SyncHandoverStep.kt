/*
 * Runs the handover sync by delegating to the repository with its SyncMaps.
 */
package com.sollelor.juniorcollege.data.repository

class SyncHandoverStep(private val repository: SyncRepository, private val maps: SyncMaps) {
    suspend operator fun invoke() = repository.syncHandover(maps)
}
