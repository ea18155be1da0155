/*
 * Lists every staff row returned for sync as its local id paired with its remoteId.
 */
package com.sollelor.juniorcollege.data.repository

// Staff local id → remoteId pairs, read fresh from the DAO on each call.
class StaffIdPairs(private val repository: SyncRepository) {
    /**
     * The remoteId can be null, so callers must handle rows with no remote match. An empty staff
     * table gives an empty list.
     */
    suspend operator fun invoke(): List<Pair<Long, String?>> =
        repository.staffDao.getAllForSync().map { it.id to it.remoteId }
}
