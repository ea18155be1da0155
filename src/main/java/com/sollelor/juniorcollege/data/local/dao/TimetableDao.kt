/*
 * Reads and writes the timetable: the period slots, the cells of every class/stream/section, the
 * weekly plans the builder works from, and the day-by-day substitutions. A group's cells or plan
 * are replaced as a whole inside one transaction.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePeriodEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePlanEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class TimetableDao {
    // ── Periods ──

    @Query("SELECT * FROM timetable_periods ORDER BY number")
    abstract fun observePeriods(): Flow<List<TimetablePeriodEntity>>

    @Query("SELECT COUNT(*) FROM timetable_periods")
    abstract suspend fun countPeriods(): Int

    @Upsert
    abstract suspend fun upsertPeriods(periods: List<TimetablePeriodEntity>)

    @Delete
    abstract suspend fun deletePeriods(periods: List<TimetablePeriodEntity>)

    /** Saves [kept] and removes [removed] together. */
    @Transaction
    open suspend fun savePeriods(kept: List<TimetablePeriodEntity>, removed: List<TimetablePeriodEntity>) {
        deletePeriods(removed)
        upsertPeriods(kept)
    }

    // ── Cells ──

    /** Every cell, by group, day and period. */
    @Query("SELECT * FROM timetable_entries ORDER BY classId, streamId, sectionId, day, period")
    abstract fun observeEntries(): Flow<List<TimetableEntryEntity>>

    @Query("""
        SELECT * FROM timetable_entries
        WHERE classId = :classId AND streamId = :streamId AND sectionId = :sectionId AND day = :day AND period = :period
    """)
    abstract suspend fun findEntry(classId: Long, streamId: Long, sectionId: Long, day: Int, period: Int): TimetableEntryEntity?

    @Upsert
    abstract suspend fun upsertEntry(entry: TimetableEntryEntity)

    @Delete
    abstract suspend fun deleteEntry(entry: TimetableEntryEntity)

    @Insert
    abstract suspend fun insertEntries(entries: List<TimetableEntryEntity>)

    @Query("DELETE FROM timetable_entries WHERE classId = :classId AND streamId = :streamId AND sectionId = :sectionId")
    abstract suspend fun deleteEntriesForGroup(classId: Long, streamId: Long, sectionId: Long)

    /** Replaces all cells of one class/stream/section with [entries]. */
    @Transaction
    open suspend fun replaceEntries(classId: Long, streamId: Long, sectionId: Long, entries: List<TimetableEntryEntity>) {
        deleteEntriesForGroup(classId, streamId, sectionId)
        insertEntries(entries.map { it.copy(id = 0) })
    }

    // ── Plans ──

    @Query("SELECT * FROM timetable_plans ORDER BY classId, streamId, sectionId, orderIndex")
    abstract fun observePlans(): Flow<List<TimetablePlanEntity>>

    @Insert
    abstract suspend fun insertPlans(rows: List<TimetablePlanEntity>)

    @Query("DELETE FROM timetable_plans WHERE classId = :classId AND streamId = :streamId AND sectionId = :sectionId")
    abstract suspend fun deletePlansForGroup(classId: Long, streamId: Long, sectionId: Long)

    /** Replaces the plan of one class/stream/section with [rows]. */
    @Transaction
    open suspend fun replacePlan(classId: Long, streamId: Long, sectionId: Long, rows: List<TimetablePlanEntity>) {
        deletePlansForGroup(classId, streamId, sectionId)
        insertPlans(rows.map { it.copy(id = 0) })
    }

    // ── Substitutions ──

    @Query("SELECT * FROM substitutions ORDER BY date, period")
    abstract fun observeSubstitutions(): Flow<List<SubstitutionEntity>>

    @Upsert
    abstract suspend fun upsertSubstitution(s: SubstitutionEntity)

    @Delete
    abstract suspend fun deleteSubstitution(s: SubstitutionEntity)

    /** The cover already set for one slot of one group on one day, if any. */
    @Query("""
        SELECT * FROM substitutions
        WHERE date = :date AND period = :period AND classId = :classId AND streamId = :streamId
          AND sectionId = :sectionId AND originalStaffId = :originalStaffId LIMIT 1
    """)
    abstract suspend fun findSubstitution(
        date: String, period: Int, classId: Long, streamId: Long, sectionId: Long, originalStaffId: Long,
    ): SubstitutionEntity?
}
