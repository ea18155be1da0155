/*
 * Deletes an academic year through its loaded row; an unknown id does nothing.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

suspend fun SyncRepository.deleteAcademicYearById(id: Long) {
    masterDao.observeAcademicYears().first().firstOrNull { it.id == id }?.let { masterDao.deleteAcademicYear(it) }
}
