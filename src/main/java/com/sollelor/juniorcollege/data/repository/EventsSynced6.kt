/*
 * Runs contact log sync, passing the caller's student id maps through unchanged.
 */
package com.sollelor.juniorcollege.data.repository

internal suspend fun SyncRepository.eventsSynced6(studentIdMaps: SyncMaps) =
    syncContactLogs(studentIdMaps)
