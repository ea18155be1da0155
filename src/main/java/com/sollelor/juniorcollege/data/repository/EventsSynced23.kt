/*
 * Runs lesson sync with the caller's class, stream and section maps, plus staff maps built from
 * staff id–remoteId pairs.
 */
package com.sollelor.juniorcollege.data.repository

internal suspend fun SyncRepository.eventsSynced23(classMaps: SyncMaps, streamMaps: SyncMaps, sectionMaps: SyncMaps) =
    syncLessons(
        classMaps,
        streamMaps,
        buildMaps { staffDao.getAllForSync().map { it.id to it.remoteId } },
        sectionMaps
    )
