/*
 * Reports whether a course is referenced by students or by streams that are not removable seed
 * streams.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

internal class CourseInUseChecker(private val repository: SyncRepository) {
    suspend operator fun invoke(id: Long): Boolean {
        // Any matching student returns true before streams are read.
        if (repository.studentDao.countAnyByCourse(id) > 0) return true
        return repository.masterDao.observeAllStreams().first()
            .any { it.courseId == id && !repository.isRemovableSeedStream(it) }
    }
}
