/*
 * Checks the timetable maker: every plan line gets its periods a week without a teacher taking
 * two classes at once (also against periods held elsewhere), an over-full teacher is reported,
 * and the layout, plan and bells are stored through the repository and read back, the clock
 * telling clashes apart by real bell times.
 */
package com.sollelor.juniorcollege.util

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.ui.screens.timetable.TtGroup
import com.sollelor.juniorcollege.util.TimetableBuilder.Item
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two sections of one class and stream share a 24-slot week and a clock with no bells. In the
 * first two tests their plans give Physics to teacher 7 in both sections, so the builder must
 * spread that teacher's periods across the sections. build returns a grid per group, looked up by
 * a Triple matching the group's first three values, plus text lines for periods it could not
 * place; toEntries turns a grid back into timetable entries for checking. The last test goes
 * through the app's timetableRepository, saving layout, plans and bells and reading them back.
 */
@RunWith(RobolectricTestRunner::class)
class TimetableBuilderTest {
    private val a = TtGroup(1, 1, 1, "11th", "Science", "A", 40)
    private val b = TtGroup(1, 1, 2, "11th", "Science", "B", 38)
    /**
     * With no bell times set, held periods are compared by day and period only.
     */
    private val clock = TimetableClock.Clock()
    private val slots = TimetableBuilder.slots(TimetableBuilder.parseLayout(null, 4), listOf(1, 2, 3, 4)) // 6 days × 4

    @Test fun eachSubjectGetsItsPeriodsWithNoTeacherClash() {
        // Teacher 7 needs 6 Physics periods in each section, 12 of the week's 24 slots, while
        // Monday period 1 is already held elsewhere; Bio has no teacher.
        val planA = listOf(Item("Physics", 6, listOf(7)), Item("English", 5, listOf(8)), Item("Maths", 6, listOf(9)), Item("Bio", 5, emptyList()))
        val planB = listOf(Item("Physics", 6, listOf(7)), Item("English", 5, listOf(8)), Item("Maths", 6, listOf(10)))
        // Teacher 7 already teaches elsewhere on Monday, period 1.
        val held = clock.win(TimetableEntryEntity(classId = 2, streamId = 1, sectionId = 1, day = 1, period = 1))
        val res = TimetableBuilder.build(listOf(a, b), slots, mapOf(7L to listOf(held)), emptyMap(), 3,
            emptyMap(), mapOf(a to planA, b to planB), clock)
        assertEquals(emptyList<String>(), res.unplaced)
        val ea = TimetableBuilder.toEntries(res.grids.getValue(Triple(1L, 1L, 1L)), planA, 1, 1, 1)
        val eb = TimetableBuilder.toEntries(res.grids.getValue(Triple(1L, 1L, 2L)), planB, 1, 1, 2)
        planA.forEach { p -> assertEquals(p.subject, p.periodsPerWeek, ea.count { it.subject == p.subject }) }
        planB.forEach { p -> assertEquals(p.subject, p.periodsPerWeek, eb.count { it.subject == p.subject }) }
        // Gives one (teacher, day, period) triple per teacher per entry; a duplicate would mean a
        // teacher in two classes at once.
        val byTeacherSlot = (ea + eb).flatMap { e -> e.teachers().map { t -> Triple(t, e.day, e.period) } }
        assertEquals(byTeacherSlot.size, byTeacherSlot.toSet().size)
        assertFalse(Triple(7L, 1, 1) in byTeacherSlot)
        // Same seed, same timetable.
        val again = TimetableBuilder.build(listOf(a, b), slots, mapOf(7L to listOf(held)), emptyMap(), 3,
            emptyMap(), mapOf(a to planA, b to planB), clock)
        assertEquals(res.grids, again.grids)
    }

    @Test fun aTeacherWithMorePeriodsThanSlotsIsReported() {
        // Teacher 7 is asked for 14 periods in each section, 28 in all, against 24 slots.
        val plan = listOf(Item("Physics", 14, listOf(7)))
        val res = TimetableBuilder.build(listOf(a, b), slots, emptyMap(), emptyMap(), 1,
            mapOf(a to "XI-A", b to "XI-B"), mapOf(a to plan, b to plan), clock)
        // Every one of the 24 slots is filled across the two grids.
        assertEquals(24, res.grids.values.sumOf { it.cells.size })
        // The counts after ": " in the unplaced messages add up to 4, the 28 asked for minus the
        // 24 placed.
        assertEquals(4, res.unplaced.sumOf { it.substringAfter(": ").substringBefore(" ").toInt() })
        assertTrue(res.unplaced.all { it.contains("Physics could not be placed") })
    }

    @Test fun layoutPlanAndBellsAreSavedAndTheClockComparesTimes() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SollelorApp>()
        val repo = app.timetableRepository
        val steps = listOf(TimetableBuilder.Step(false), TimetableBuilder.Step(true, "Lunch"), TimetableBuilder.Step(false))
        repo.saveLayout(TimetableBuilder.Layout(listOf(1, 2, 3, 4, 5), steps))
        // Read with three periods: the missing one is added after the pattern.
        val l = TimetableBuilder.parseLayout(repo.observeLayoutJson().first(), 3)
        assertEquals(listOf(1, 2, 3, 4, 5), l.days)
        // Three periods need three non-break steps, so one is appended to the two saved ones.
        assertEquals(listOf(false, true, false, false), l.pattern.map { it.isBreak })
        // 15 is 5 saved days times 3 periods.
        assertEquals(15, TimetableBuilder.slots(l, listOf(3, 1, 2, 8)).size)

        repo.savePlan(1, 1, 1, listOf(Item("Physics", 6, listOf(7, 9)), Item("English", 5, emptyList())))
        // Saving again for the same group replaces its plan, so only Chemistry is read back.
        repo.savePlan(1, 1, 1, listOf(Item("Chemistry", 6, listOf(4))))
        assertEquals(listOf("Chemistry" to listOf(4L)), repo.observePlans().first().map { it.subject to it.teachers() })

        val bells = mapOf(
            TimetableClock.DEFAULT_KEY to TimetableClock.Bells(mapOf(1 to ("09:00" to "09:45"), 2 to ("09:45" to "10:30"))),
            TimetableClock.key(1, 1, 2) to TimetableClock.Bells(mapOf(2 to ("09:30" to "10:15"))),
        )
        repo.setSetting("timetable:bells", TimetableClock.bellsJson(bells))
        val c = TimetableClock.Clock(TimetableClock.parseBells(repo.observeSetting("timetable:bells").first()))
        fun e(sec: Long, p: Int) = TimetableEntryEntity(classId = 1, streamId = 1, sectionId = sec, day = 1, period = p)
        // Section B's period 2 starts during section A's period 1.
        assertTrue(TimetableClock.clash(c.win(e(1, 1)), c.win(e(2, 2))))
        // Section A's period 1 ends at 09:45 just as its period 2 starts, and touching ends do not
        // count as a clash.
        assertFalse(TimetableClock.clash(c.win(e(1, 1)), c.win(e(1, 2))))
        val special = mapOf("2025-06-02" to TimetableClock.Special("Half day", bells.getValue(TimetableClock.DEFAULT_KEY)))
        // Special days are keyed by date and survive a round trip through their JSON.
        assertEquals(special, TimetableClock.parseSpecial(TimetableClock.specialJson(special)))
    }
}
