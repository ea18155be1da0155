/*
 * Runs the staff-message sync by delegating straight to the repository, without SyncMaps.
 */
package com.sollelor.juniorcollege.data.repository

class SyncStaffMessagesStep(private val repository: SyncRepository) {
    suspend operator fun invoke() = repository.syncStaffMessages()
}
