/*
 * Renames an academic year by upserting a copy of its row with the new name; unknown ids are
 * ignored.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

suspend fun SyncRepository.renameAcademicYear(id: Long, nm: String) {
    masterDao.observeAcademicYears().first().firstOrNull { it.id == id }?.let {
        masterDao.upsertAcademicYear(it.copy(label = nm))
    }
}
