/*
 * Reports whether any student row is counted for the given section id.
 */
package com.sollelor.juniorcollege.data.repository

class SectionHasStudents(private val repository: SyncRepository) {
    suspend fun check(id: Long): Boolean {
        return repository.studentDao.countAnyBySection(id) > 0
    }
}
