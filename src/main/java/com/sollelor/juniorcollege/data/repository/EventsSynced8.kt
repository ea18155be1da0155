/*
 * Runs admission settings sync, which takes no id maps from the caller.
 */
package com.sollelor.juniorcollege.data.repository

internal suspend fun SyncRepository.eventsSynced8() =
    syncAdmissionSettings()
