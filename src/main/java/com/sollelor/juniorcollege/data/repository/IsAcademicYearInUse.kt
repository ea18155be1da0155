/*
 * Reports whether an academic year is in use, checking its students first and only then the year
 * list.
 */
package com.sollelor.juniorcollege.data.repository

import kotlinx.coroutines.flow.first

suspend fun SyncRepository.isAcademicYearInUse(id: Long): Boolean {
    if (studentDao.countAnyByAcademicYear(id) > 0) return true
    // A year with no students still counts as in use while it is the current one.
    return masterDao.observeAcademicYears().first().any { it.id == id && it.isCurrent }
}
