/*
 * Finds students who have been absent several school days in a row: for each student, the run of
 * ABSENT marks that ends at their latest mark. Days on which the student was not marked (Sundays,
 * holidays, a class not marked) neither count nor break the run.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import java.time.LocalDate

/** Current absence streaks, read from attendance marks. */
object AbsenceStreaks {

    /** Shortest run that counts as a streak. */
    const val MIN_DAYS = 3

    /** A run of [days] absent school days, from [from] to [to] (yyyy-MM-dd). */
    data class Streak(val days: Int, val from: String, val to: String)

    /**
     * Student id to the current streak, for students whose latest [MIN_DAYS] or more marks are all
     * ABSENT. A PRESENT mark ends a run, so a student present on their latest marked day has none.
     */
    fun compute(records: List<AttendanceEntity>): Map<Long, Streak> =
        records.groupBy { it.studentId }.mapNotNull { (studentId, marks) ->
            // One mark per student and day; the newest first.
            val run = marks.sortedByDescending { it.date }.takeWhile { it.status == AttendanceStatus.ABSENT }
            if (run.size >= MIN_DAYS) studentId to Streak(run.size, run.last().date, run.first().date) else null
        }.toMap()

    /** The date [n] days before today, yyyy-MM-dd (0 gives today). */
    fun daysAgo(n: Int): String = LocalDate.now().minusDays(n.toLong()).toString()
}
