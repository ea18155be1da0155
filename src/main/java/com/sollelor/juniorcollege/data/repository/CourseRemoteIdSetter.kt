/*
 * Stores a remote id on an existing local course.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

internal class CourseRemoteIdSetter(private val repository: SyncRepository) {
    suspend operator fun invoke(localId: Long, remoteId: String) {
        // Reads one snapshot of the course list; first throws if no course has localId.
        val c = repository.masterDao.observeCourses().first().first { it.id == localId }
        repository.masterDao.upsertCourse(c.copy(remoteId = remoteId))
    }
}
