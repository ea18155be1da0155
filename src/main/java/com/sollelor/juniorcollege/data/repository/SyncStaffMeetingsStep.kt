/*
 * Runs the staff-meeting sync through the repository; no SyncMaps are passed.
 */
package com.sollelor.juniorcollege.data.repository

class SyncStaffMeetingsStep(private val repository: SyncRepository) {
    suspend operator fun invoke() = repository.syncStaffMeetings()
}
