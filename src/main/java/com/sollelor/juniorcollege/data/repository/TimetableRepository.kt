/*
 * The timetable for the screens: period slots, cells, weekly plans and substitutions, plus the app
 * settings kept beside them (bell timings, special days, the saved layout, the records lock). A
 * cell is written over the one already in its slot; a group's built timetable replaces all of its
 * cells at once.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.SettingsDao
import com.sollelor.juniorcollege.data.local.dao.TimetableDao
import com.sollelor.juniorcollege.data.local.entity.SettingEntity
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePeriodEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePlanEntity
import com.sollelor.juniorcollege.util.TimetableBuilder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Reads and writes the timetable and its settings. */
class TimetableRepository(private val dao: TimetableDao, private val settings: SettingsDao) {

    /** Period slots by number. */
    fun observePeriods(): Flow<List<TimetablePeriodEntity>> = dao.observePeriods()

    /** Every cell, by group, day and period. */
    fun observeEntries(): Flow<List<TimetableEntryEntity>> = dao.observeEntries()

    /** Every substitution, by date and period. */
    fun observeSubstitutions(): Flow<List<SubstitutionEntity>> = dao.observeSubstitutions()

    /** Every group's weekly plan lines. */
    fun observePlans(): Flow<List<TimetablePlanEntity>> = dao.observePlans()

    /** The saved days-and-breaks layout as JSON; null while none is saved. */
    fun observeLayoutJson(): Flow<String?> = settings.observeValue(LAYOUT_KEY)

    /** The value of setting [key]; "" while it is unset. */
    fun observeSetting(key: String): Flow<String> = settings.observeValue(key).map { it.orEmpty() }

    /** Stores [value] under setting [key]. */
    suspend fun setSetting(key: String, value: String) = settings.put(SettingEntity(key, value))

    /** Adds periods 1 to [DEFAULT_PERIODS] when there are none yet. */
    suspend fun ensureDefaultPeriods() {
        if (dao.countPeriods() > 0) return
        dao.upsertPeriods((1..DEFAULT_PERIODS).map { TimetablePeriodEntity(number = it, label = "Period $it") })
    }

    /**
     * Writes the cell of one group on [day] in [period]: [subject], taught by [teachers] (staff
     * ids), with [ss] the per-teacher subjects of electives run side by side. A blank subject
     * with no teachers clears the cell.
     */
    suspend fun setCell(
        classId: Long, streamId: Long, sectionId: Long, day: Int, period: Int,
        subject: String, teachers: List<Long>, ss: List<String>,
    ) {
        val old = dao.findEntry(classId, streamId, sectionId, day, period)
        if (subject.isBlank() && teachers.isEmpty()) {
            old?.let { dao.deleteEntry(it) }
            return
        }
        dao.upsertEntry(
            TimetableEntryEntity(
                id = old?.id ?: 0, classId = classId, streamId = streamId, sectionId = sectionId,
                day = day, period = period, subject = subject.trim(),
                teacherIds = teachers.joinToString(","), splitSubjects = ss.joinToString("|"),
            )
        )
    }

    /** Removes a substitution. */
    suspend fun removeSubstitution(s: SubstitutionEntity) = dao.deleteSubstitution(s)

    /**
     * Puts [substituteStaffId] in place of [originalStaffId] for one group's [period] on [date]
     * (yyyy-MM-dd), replacing the cover already set for that slot; [actor] arranged it.
     */
    suspend fun assignSubstitute(
        date: String, period: Int, classId: Long, streamId: Long, sectionId: Long,
        originalStaffId: Long, substituteStaffId: Long, note: String, actor: String,
    ) {
        val old = dao.findSubstitution(date, period, classId, streamId, sectionId, originalStaffId)
        dao.upsertSubstitution(
            SubstitutionEntity(
                id = old?.id ?: 0, date = date, period = period, classId = classId, streamId = streamId,
                sectionId = sectionId, originalStaffId = originalStaffId, substituteStaffId = substituteStaffId,
                note = note, createdBy = actor, remoteId = old?.remoteId,
            )
        )
    }

    /** Saves [kept] and removes [removed] period slots together. */
    suspend fun savePeriods(kept: List<TimetablePeriodEntity>, removed: List<TimetablePeriodEntity>) =
        dao.savePeriods(kept, removed)

    /** Replaces all cells of the group that [entries] belong to with [entries]. */
    suspend fun replaceTimetable(entries: List<TimetableEntryEntity>) {
        val first = entries.firstOrNull() ?: return
        dao.replaceEntries(first.classId, first.streamId, first.sectionId, entries)
    }

    /** Saves the days-and-breaks layout. */
    suspend fun saveLayout(l: TimetableBuilder.Layout) = setSetting(LAYOUT_KEY, l.toJson())

    /** Replaces the weekly plan of one group with [items], in their order. */
    suspend fun savePlan(classId: Long, streamId: Long, sectionId: Long, items: List<TimetableBuilder.Item>) =
        dao.replacePlan(classId, streamId, sectionId, items.mapIndexed { i, it ->
            TimetablePlanEntity(
                classId = classId, streamId = streamId, sectionId = sectionId, orderIndex = i,
                subject = it.subject.trim(), periodsPerWeek = it.periodsPerWeek, teacherIds = it.teachers.joinToString(","),
            )
        })

    companion object {
        /** Setting that holds the days-and-breaks layout JSON. */
        const val LAYOUT_KEY = "timetable:layout"

        /** Number of periods a new timetable starts with. */
        const val DEFAULT_PERIODS = 8
    }
}
