/*
 * Runs enquiry sync, passing the caller's class and stream maps through unchanged.
 */
package com.sollelor.juniorcollege.data.repository

internal suspend fun SyncRepository.eventsSynced7(classMaps: SyncMaps, streamMaps: SyncMaps) =
    syncEnquiries(classMaps, streamMaps)
