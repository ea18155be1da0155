/*
 * Runs the board-results sync by giving the repository the step's SyncMaps.
 */
package com.sollelor.juniorcollege.data.repository

class SyncBoardResultsStep(private val repository: SyncRepository, private val maps: SyncMaps) {
    suspend operator fun invoke() = repository.syncBoardResults(maps)
}
