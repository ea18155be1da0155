/*
 * Deletes a course by id from one snapshot of the course list; an unknown id is ignored.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

internal class CourseDeleter(private val repository: SyncRepository) {
    suspend operator fun invoke(id: Long) {
        repository.masterDao.observeCourses().first().firstOrNull { it.id == id }
            ?.let { repository.masterDao.deleteCourse(it) }
    }
}
