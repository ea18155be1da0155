/*
 * Adds a new academic year row holding a label and remote id.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.entity.AcademicYearEntity

class AcademicYearInserter(private val repository: SyncRepository) {
    suspend fun insert(label: String, remoteId: String) {
        // No id is passed, so the entity's default id is used.
        repository.masterDao.upsertAcademicYear(
            AcademicYearEntity(
                label = label,
                remoteId = remoteId
            )
        )
    }
}
