/*
 * Records a batch's remote id by upserting an updated copy of its row.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

suspend fun SyncRepository.setBatchRemoteId(id: Long, remoteId: String) {
    // An unknown id throws NoSuchElementException here.
    val row = masterDao.observeBatches().first().first { it.id == id }
    masterDao.upsertBatch(row.copy(remoteId = remoteId))
}
