/*
 * Cover arithmetic shared by the dashboard and the timetable: on a date, every timetable period
 * whose teacher is absent or on leave needs a cover, and is covered once a substitution is saved
 * for that date, period, class group and teacher. Also the clash check of a cell being edited and
 * the teachers' weekly load.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import java.time.LocalDate

/** Cover needs of the timetable on one date. */
object TimetableLogic {

    /**
     * One [TimetableLive.Need] per period of [date]'s weekday and per teacher of it whose [status]
     * that day is ABSENT or LEAVE, in period order; each carries the substitution from [subs] that
     * covers it, if any. Entries of other weekdays are ignored.
     */
    fun coverNeeds(
        entries: List<TimetableEntryEntity>,
        date: String,
        status: Map<Long, StaffAttendanceStatus>,
        subs: List<SubstitutionEntity>,
    ): List<TimetableLive.Need> {
        val weekday = LocalDate.parse(date).dayOfWeek.value
        val daySubs = subs.filter { it.date == date }
        return entries.filter { it.day == weekday }
            .sortedWith(compareBy({ it.period }, { it.classId }, { it.streamId }, { it.sectionId }))
            .flatMap { e ->
                e.teachers().filter { status[it] == StaffAttendanceStatus.ABSENT || status[it] == StaffAttendanceStatus.LEAVE }
                    .map { teacher ->
                        TimetableLive.Need(e, teacher, daySubs.firstOrNull {
                            it.period == e.period && it.classId == e.classId && it.streamId == e.streamId &&
                                it.sectionId == e.sectionId && it.originalStaffId == teacher
                        })
                    }
            }
    }

    /** How many of the [coverNeeds] have no substitute yet. */
    fun uncoveredCount(
        entries: List<TimetableEntryEntity>,
        date: String,
        status: Map<Long, StaffAttendanceStatus>,
        subs: List<SubstitutionEntity>,
    ): Int = coverNeeds(entries, date, status, subs).count { it.substitution == null }

    /**
     * The cells of other groups that a teacher of [teachers] already takes at the time of [cell]
     * (as [clock] gives it): placing [cell] with those teachers would put one of them in two
     * classes at once. Cells of [cell]'s own group are not counted.
     */
    fun clashes(
        entries: List<TimetableEntryEntity>,
        cell: TimetableEntryEntity,
        teachers: List<Long>,
        clock: TimetableClock.Clock,
    ): List<TimetableEntryEntity> {
        val w = clock.win(cell)
        return entries.filter { e ->
            !(e.classId == cell.classId && e.streamId == cell.streamId && e.sectionId == cell.sectionId) &&
                e.teachers().any { it in teachers } && TimetableClock.clash(clock.win(e), w)
        }
    }

    /** Periods a week of each teacher in [entries]: staff id to (weekday to periods that day). */
    fun workload(entries: List<TimetableEntryEntity>): Map<Long, Map<Int, Int>> =
        entries.flatMap { e -> e.teachers().distinct().map { it to e.day } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, days) -> days.groupingBy { it }.eachCount().toSortedMap() }
}
