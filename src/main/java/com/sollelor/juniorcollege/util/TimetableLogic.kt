/*
 * Cover arithmetic shared by the dashboard and the timetable: on a date, every timetable period
 * whose teacher is absent or on leave needs a cover, and is covered once a substitution is saved
 * for that date, period, class group and teacher.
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
}
