/*
 * The master lists the screens pick from (academic years, courses, streams, classes, batches,
 * sections) and the college's details, as flows that follow the tables.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.MasterDao
import com.sollelor.juniorcollege.data.local.entity.AcademicYearEntity
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.CourseEntity
import com.sollelor.juniorcollege.data.local.entity.SectionEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import kotlinx.coroutines.flow.Flow

/** Read access to the master lists, over [MasterDao]. */
class MasterRepository(private val masterDao: MasterDao) {
    /** Every class, in creation order. */
    fun classes(): Flow<List<ClassEntity>> = masterDao.observeClasses()

    /** Every stream of every course. */
    fun allStreams(): Flow<List<StreamEntity>> = masterDao.observeAllStreams()

    /** Every batch. */
    fun batches(): Flow<List<BatchEntity>> = masterDao.observeBatches()

    /** Every section. */
    fun sections(): Flow<List<SectionEntity>> = masterDao.observeSections()

    /** Every course. */
    fun courses(): Flow<List<CourseEntity>> = masterDao.observeCourses()

    /** Every academic year. */
    fun academicYears(): Flow<List<AcademicYearEntity>> = masterDao.observeAcademicYears()

    /** The college's name and contact details; null until saved. */
    fun collegeDetails(): Flow<CollegeDetailsEntity?> = masterDao.observeCollegeDetails()
}
