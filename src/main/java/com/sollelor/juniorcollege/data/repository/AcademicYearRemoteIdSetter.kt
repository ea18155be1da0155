/*
 * Stores a remote id on an existing academic year by copying its row from one snapshot and
 * upserting it.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

class AcademicYearRemoteIdSetter(private val repository: SyncRepository) {
    suspend fun update(id: Long, remoteId: String) {
        // Throws NoSuchElementException when no year matches.
        val year = repository.masterDao.observeAcademicYears().first().first { it.id == id }
        repository.masterDao.upsertAcademicYear(
            year.copy(remoteId = remoteId)
        )
    }
}
