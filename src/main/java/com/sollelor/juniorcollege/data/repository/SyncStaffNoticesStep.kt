/*
 * Runs the staff-notice sync; unlike the other steps, it takes no SyncMaps.
 */
package com.sollelor.juniorcollege.data.repository

class SyncStaffNoticesStep(private val repository: SyncRepository) {
    suspend operator fun invoke() = repository.syncStaffNotices()
}
