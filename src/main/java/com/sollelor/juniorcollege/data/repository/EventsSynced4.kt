/*
 * Runs leave sync with staff maps built from each staff row's id–remoteId pair.
 */
package com.sollelor.juniorcollege.data.repository

internal suspend fun SyncRepository.eventsSynced4() =
    syncLeaves(buildMaps { staffDao.getAllForSync().map { it.id to it.remoteId } })
