/*
 * Wraps the repository's exam room sync as a callable object.
 */
package com.sollelor.juniorcollege.data.repository

internal class ExamRoomsSync(private val repository: SyncRepository) {
    suspend operator fun invoke() = repository.syncExamRooms()
}
