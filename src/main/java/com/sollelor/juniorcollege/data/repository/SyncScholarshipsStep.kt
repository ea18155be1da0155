/*
 * Runs the scholarship sync by passing the step's SyncMaps to the repository.
 */
package com.sollelor.juniorcollege.data.repository

class SyncScholarshipsStep(private val repository: SyncRepository, private val maps: SyncMaps) {
    suspend operator fun invoke() = repository.syncScholarships(maps)
}
