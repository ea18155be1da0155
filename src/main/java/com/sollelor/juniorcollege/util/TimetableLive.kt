/*
 * The timetable as it stands right now: today's weekday as the timetable stores it, the minutes
 * since midnight, and one cover need (a period whose teacher is away today).
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import java.time.LocalDate
import java.time.LocalTime

/** Clock and cover needs of the live timetable. */
object TimetableLive {

    /**
     * A period of [entry] whose teacher [absentStaffId] is absent or on leave, with the cover
     * arranged for it ([substitution]), or null while nobody covers it.
     */
    data class Need(
        val entry: TimetableEntryEntity,
        val absentStaffId: Long,
        val substitution: SubstitutionEntity?,
    )

    /** Today's weekday as timetable entries store it: 1 = Monday … 7 = Sunday. */
    fun today(): Int = LocalDate.now().dayOfWeek.value

    /** Minutes since midnight now, e.g. 10:15 gives 615. */
    fun nowMinutes(): Int = LocalTime.now().let { it.hour * 60 + it.minute }

    /** Minutes since midnight of an "HH:mm" time, or null when [hhmm] is blank or not a time. */
    fun minutesOf(hhmm: String): Int? {
        val parts = hhmm.trim().split(':')
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }
}
