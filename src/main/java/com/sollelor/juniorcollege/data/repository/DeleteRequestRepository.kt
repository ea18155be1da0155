/*
 * Requests for an administrator's review (deletions, password resets): the list for the dashboard,
 * and filing a new delete request.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.OfficeDao
import com.sollelor.juniorcollege.data.local.entity.DeleteRequestEntity
import kotlinx.coroutines.flow.Flow

/** Reads and files requests for review. */
class DeleteRequestRepository(private val dao: OfficeDao) {

    /** Every request, newest first. */
    fun observeAll(): Flow<List<DeleteRequestEntity>> = dao.observeDeleteRequests()

    /**
     * Files a PENDING request by [requestedBy] to delete row [rowId] of [tableName], described by
     * [label], for [reason].
     */
    suspend fun request(tableName: String, rowId: String, label: String, reason: String, requestedBy: String) =
        dao.upsertDeleteRequest(
            DeleteRequestEntity(tableName = tableName, rowId = rowId, label = label, reason = reason, requestedBy = requestedBy)
        )
}
