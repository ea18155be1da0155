/*
 * Runs the repository's student document sync with the SyncMaps given at construction.
 */
package com.sollelor.juniorcollege.data.repository

internal class StudentDocumentsSync(
    private val repository: SyncRepository,
    private val studentIdMaps: SyncMaps
) {
    suspend operator fun invoke() = repository.syncStudentDocuments(studentIdMaps)
}
