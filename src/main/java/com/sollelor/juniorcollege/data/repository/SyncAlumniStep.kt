/*
 * Runs the alumni sync by passing the step's SyncMaps to the repository.
 */
package com.sollelor.juniorcollege.data.repository

class SyncAlumniStep(private val repository: SyncRepository, private val maps: SyncMaps) {
    suspend operator fun invoke() = repository.syncAlumni(maps)
}
