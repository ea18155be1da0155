/*
 * Renames a class by upserting a copy of its row; unknown ids are ignored.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

suspend fun SyncRepository.renameClass(id: Long, nm: String) {
    masterDao.observeClasses().first().firstOrNull { it.id == id }?.let {
        masterDao.upsertClass(it.copy(name = nm))
    }
}
