/*
 * Gives Room access to the master lists: academic years, classes, batches, courses, streams and
 * sections. Each list is a Flow in creation order that re-emits when its table changes; upserts
 * insert a new row or replace the one with the same id.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.AcademicYearEntity
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.CourseEntity
import com.sollelor.juniorcollege.data.local.entity.SectionEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MasterDao {
    @Query("SELECT * FROM academic_years ORDER BY id")
    fun observeAcademicYears(): Flow<List<AcademicYearEntity>>

    @Upsert
    suspend fun upsertAcademicYear(year: AcademicYearEntity)

    @Delete
    suspend fun deleteAcademicYear(year: AcademicYearEntity)

    @Query("SELECT * FROM classes ORDER BY id")
    fun observeClasses(): Flow<List<ClassEntity>>

    @Upsert
    suspend fun upsertClass(cls: ClassEntity)

    @Delete
    suspend fun deleteClass(cls: ClassEntity)

    @Query("SELECT * FROM batches ORDER BY id")
    fun observeBatches(): Flow<List<BatchEntity>>

    @Upsert
    suspend fun upsertBatch(batch: BatchEntity)

    @Query("SELECT * FROM courses ORDER BY id")
    fun observeCourses(): Flow<List<CourseEntity>>

    @Upsert
    suspend fun upsertCourse(course: CourseEntity)

    @Delete
    suspend fun deleteCourse(course: CourseEntity)

    /** Streams of every course. */
    @Query("SELECT * FROM streams ORDER BY id")
    fun observeAllStreams(): Flow<List<StreamEntity>>

    @Query("SELECT * FROM sections ORDER BY id")
    fun observeSections(): Flow<List<SectionEntity>>

    @Upsert
    suspend fun upsertSection(section: SectionEntity)

    @Delete
    suspend fun deleteSection(section: SectionEntity)

    /** The college's details row; null until it is saved. */
    @Query("SELECT * FROM college_details WHERE id = 1")
    fun observeCollegeDetails(): Flow<CollegeDetailsEntity?>

    /** Saves the college's details row. */
    @Upsert
    suspend fun upsertCollegeDetails(details: CollegeDetailsEntity)

    /** Adds or updates a stream. */
    @Upsert
    suspend fun upsertStream(stream: StreamEntity)
}
