/*
 * Deletes a class through its loaded row; an unknown id does nothing.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

suspend fun SyncRepository.deleteClassById(id: Long) {
    masterDao.observeClasses().first().firstOrNull { it.id == id }?.let { masterDao.deleteClass(it) }
}
