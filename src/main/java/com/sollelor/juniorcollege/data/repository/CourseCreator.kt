/*
 * Inserts a new course row from a name and remote id through the master DAO upsert.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.entity.CourseEntity

internal class CourseCreator(private val repository: SyncRepository) {
    suspend operator fun invoke(name: String, remoteId: String) {
        repository.masterDao.upsertCourse(CourseEntity(name = name, remoteId = remoteId))
    }
}
