/*
 * Returns raw id–remoteId pairs for every staff row, without passing them through buildMaps.
 */
package com.sollelor.juniorcollege.data.repository

internal suspend fun SyncRepository.staffMaps9() =
    staffDao.getAllForSync().map { it.id to it.remoteId }
