/*
 * Checks clash detection between timetable entries and per-teacher daily workload counts.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class TimetableLogicClashTest {
    /**
     * Each section's subject is "S" plus its number, and teacher ids come as comma-separated text.
     */
    private fun cell(section: Long, day: Int, period: Int, teachers: String) =
        TimetableEntryEntity(classId = 1, streamId = 1, sectionId = section, day = day, period = period, subject = "S$section", teacherIds = teachers)

    @Test fun aClashIsTheSameTeacherAtAnOverlappingTimeInAnotherGroup() {
        // Section 2 rings its own bells: its period 2 (09:30–10:10) overlaps period 1 of the rest.
        val clock = TimetableClock.Clock(mapOf(
            TimetableClock.DEFAULT_KEY to TimetableClock.Bells(mapOf(1 to ("09:00" to "09:45"), 2 to ("09:45" to "10:30"))),
            TimetableClock.key(1, 1, 2) to TimetableClock.Bells(mapOf(2 to ("09:30" to "10:10"))),
        ))
        val entries = listOf(cell(2, 1, 2, "7"), cell(3, 1, 1, "8"), cell(1, 1, 2, "7"), cell(2, 2, 2, "7"))
        val target = cell(1, 1, 1, "")
        // Only entries[0] clashes, because section 2's period starting at 09:30 overlaps
        // 09:00–09:45. entries[2], in the target's own section at 09:45, does not clash, nor does
        // entries[3], which falls on day 2.
        assertEquals(listOf(entries[0]), TimetableLogic.clashes(entries, target, listOf(7), clock))
        assertEquals(emptyList<TimetableEntryEntity>(), TimetableLogic.clashes(entries, target, listOf(9), clock))
        // Without times, only the same period of the same day clashes.
        assertEquals(listOf(entries[1]), TimetableLogic.clashes(entries, target, listOf(8), TimetableClock.Clock()))
    }

    @Test fun workloadCountsEachTeacherOncePerCellByDay() {
        // The teacher list "7,7" counts teacher 7 once for that cell. So day 1 gives teacher 7 two
        // periods and teacher 8 one, and day 3 gives teacher 7 one.
        val load = TimetableLogic.workload(listOf(cell(1, 1, 1, "7,8"), cell(2, 1, 2, "7,7"), cell(1, 3, 1, "7")))
        assertEquals(mapOf(7L to mapOf(1 to 2, 3 to 1), 8L to mapOf(1 to 1)), load)
    }
}
