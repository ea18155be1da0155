/*
 * Runs staff attendance sync with staff maps rebuilt from staffDao id–remoteId pairs on each call.
 */
package com.sollelor.juniorcollege.data.repository

internal suspend fun SyncRepository.eventsSynced5() =
    syncStaffAttendance(buildMaps { staffDao.getAllForSync().map { it.id to it.remoteId } })
