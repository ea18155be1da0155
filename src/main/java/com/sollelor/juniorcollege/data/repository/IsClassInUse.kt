/*
 * A class counts as in use only while some student references it.
 */
package com.sollelor.juniorcollege.data.repository

suspend fun SyncRepository.isClassInUse(id: Long): Boolean =
    studentDao.countAnyByClass(id) > 0
