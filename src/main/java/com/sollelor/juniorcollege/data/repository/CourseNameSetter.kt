/*
 * Renames a course by copying its row with the new name and upserting it; an unknown id changes
 * nothing.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

internal class CourseNameSetter(private val repository: SyncRepository) {
    suspend operator fun invoke(id: Long, nm: String) {
        repository.masterDao.observeCourses().first().firstOrNull { it.id == id }
            ?.let { repository.masterDao.upsertCourse(it.copy(name = nm)) }
    }
}
