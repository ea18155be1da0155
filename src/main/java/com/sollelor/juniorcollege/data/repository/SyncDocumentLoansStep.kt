/*
 * Runs the document-loan sync through the repository, supplying its SyncMaps.
 */
package com.sollelor.juniorcollege.data.repository

class SyncDocumentLoansStep(private val repository: SyncRepository, private val maps: SyncMaps) {
    suspend operator fun invoke() = repository.syncDocumentLoans(maps)
}
