/*
 * Runs the delete-request sync through the repository, with no SyncMaps argument.
 */
package com.sollelor.juniorcollege.data.repository

class SyncDeleteRequestsStep(private val repository: SyncRepository) {
    suspend operator fun invoke() = repository.syncDeleteRequests()
}
