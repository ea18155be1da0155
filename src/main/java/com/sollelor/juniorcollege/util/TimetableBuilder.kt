/*
 * The automatic timetable maker. A saved layout names the working days and the day's pattern of
 * periods and breaks; each group has a plan (subject, periods a week, teachers). build places
 * every group's plan in the free slots by a seeded randomised search: a teacher never takes two
 * classes at the same time (counting what they already teach in other groups), the same subject
 * of one class and stream is kept out of the same time in two sections where possible, and a
 * subject is spread over the week rather than piled on one day. The best of several tries is
 * kept; what could not be placed is reported.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.ui.screens.timetable.TtGroup
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

/** Builds weekly timetables from plans. */
object TimetableBuilder {

    /** One step of the day: a period, or a break with its label (e.g. "Lunch"). */
    data class Step(val isBreak: Boolean, val label: String = "")

    /** Working weekdays (1 = Monday … 7 = Sunday) and the day's pattern of periods and breaks. */
    data class Layout(val days: List<Int>, val pattern: List<Step>) {
        /** Number of periods in a day. */
        val periods: Int get() = pattern.count { !it.isBreak }

        /** The stored form, read back by [parseLayout]. */
        fun toJson(): String = JSONObject()
            .put("days", JSONArray(days))
            .put("pattern", JSONArray().apply { pattern.forEach { put(if (it.isBreak) "B:${it.label}" else "P") } })
            .toString()
    }

    /** A plan line: [subject] gets [periodsPerWeek] periods a week, taught by [teachers] (staff ids). */
    data class Item(val subject: String, val periodsPerWeek: Int, val teachers: List<Long>)

    /** A place in the week: weekday and period number. */
    data class Slot(val day: Int, val period: Int)

    /** A group's built week: the plan line (index into its items) placed in each slot. */
    data class Grid(val cells: Map<Slot, Int>)

    /** The built grids by (class, stream, section), and a line per period that found no place. */
    data class Result(val grids: Map<Triple<Long, Long, Long>, Grid>, val unplaced: List<String>)

    /** Monday to Saturday. */
    private val DEFAULT_DAYS = (1..6).toList()

    /**
     * The saved layout, its periods matched to [periodCount] (extra periods dropped from the end,
     * missing ones added); Monday–Saturday with [periodCount] periods and no breaks when nothing
     * readable is saved.
     */
    fun parseLayout(json: String?, periodCount: Int): Layout {
        var days = DEFAULT_DAYS
        var pattern = emptyList<Step>()
        try {
            val o = JSONObject(json ?: "")
            val d = o.optJSONArray("days")
            if (d != null) days = (0 until d.length()).map { d.getInt(it) }.filter { it in 1..7 }.distinct().sorted()
            val p = o.optJSONArray("pattern")
            if (p != null) pattern = (0 until p.length()).map { i ->
                val s = p.getString(i)
                if (s.startsWith("B")) Step(true, s.substringAfter(':', "Break")) else Step(false)
            }
        } catch (_: Exception) { }
        val out = ArrayList<Step>()
        var n = 0
        for (s in pattern) {
            if (!s.isBreak) { if (n >= periodCount) continue; n++ }
            out += s
        }
        while (n < periodCount) { out += Step(false); n++ }
        while (out.lastOrNull()?.isBreak == true) out.removeAt(out.size - 1)
        return Layout(days, out)
    }

    /**
     * A starting plan from (subject name, category) pairs: languages (MIL) get 5 periods a week,
     * compulsory and elective subjects 6, anything else 4; no teachers yet. Repeated names are
     * listed once.
     */
    fun defaultPlan(subjects: List<Pair<String, String>>): List<Item> =
        subjects.filter { it.first.isNotBlank() }.distinctBy { it.first.trim().lowercase() }.map { (name, cat) ->
            val n = when (cat.trim().uppercase()) { "MIL" -> 5; "COMPULSORY", "ELECTIVE" -> 6; else -> 4 }
            Item(name.trim(), n, emptyList())
        }

    /**
     * Every slot of the week: each working day of [layout] with its periods, the k-th period of
     * the pattern taking the k-th of [periodNumbers] in ascending order.
     */
    fun slots(layout: Layout, periodNumbers: List<Int>): List<Slot> {
        val nums = periodNumbers.distinct().sorted().take(layout.periods)
        return layout.days.flatMap { d -> nums.map { Slot(d, it) } }
    }

    /** The cells of [grid] as timetable entries of one group, in day and period order. */
    fun toEntries(grid: Grid, items: List<Item>, classId: Long, streamId: Long, sectionId: Long): List<TimetableEntryEntity> =
        grid.cells.entries.sortedWith(compareBy({ it.key.day }, { it.key.period })).mapNotNull { (slot, i) ->
            val item = items.getOrNull(i) ?: return@mapNotNull null
            TimetableEntryEntity(
                classId = classId, streamId = streamId, sectionId = sectionId, day = slot.day, period = slot.period,
                subject = item.subject, teacherIds = item.teachers.joinToString(","),
            )
        }

    private class Piece(val g: TtGroup, val item: Int, val teachers: List<Long>, val family: String)

    /**
     * Places the [plans] of the [chosen] groups in [slots]. [busy] holds, per teacher, the time
     * windows they already teach elsewhere and [familyBusy] those of each subject family
     * ("classId|streamId|subject"), both as given by [clock]. [seed] fixes the random order, so
     * the same input gives the same timetable; [labels] name the groups in the report.
     */
    fun build(
        chosen: List<TtGroup>,
        slots: List<Slot>,
        busy: Map<Long, List<Any>>,
        familyBusy: Map<String, List<Any>>,
        seed: Int,
        labels: Map<TtGroup, String>,
        plans: Map<TtGroup, List<Item>>,
        clock: TimetableClock.Clock,
    ): Result {
        val units = chosen.flatMap { g ->
            (plans[g] ?: emptyList()).flatMapIndexed { i, item ->
                if (item.subject.isBlank()) emptyList()
                else List(item.periodsPerWeek.coerceAtLeast(0)) {
                    Piece(g, i, item.teachers, "${g.classId}|${g.streamId}|${item.subject.trim().lowercase()}")
                }
            }
        }
        val window = HashMap<Pair<TtGroup, Slot>, Any>()
        fun win(g: TtGroup, s: Slot) = window.getOrPut(g to s) {
            clock.win(TimetableEntryEntity(classId = g.classId, streamId = g.streamId, sectionId = g.sectionId, day = s.day, period = s.period))
        }
        // Teachers with the most periods to give are placed first, as they have the fewest choices.
        val load = units.flatMap { it.teachers }.groupingBy { it }.eachCount()

        var best: Pair<Map<TtGroup, HashMap<Slot, Int>>, List<Piece>>? = null
        var bestScore = Int.MAX_VALUE
        for (attempt in 0 until TRIES) {
            val rnd = Random(seed * 31 + attempt)
            val order = units.shuffled(rnd).sortedByDescending { u -> u.teachers.sumOf { load[it] ?: 0 } }
            val grids = chosen.associateWith { HashMap<Slot, Int>() }
            val teacherTaken = HashMap<Long, MutableList<Any>>().apply { busy.forEach { (k, v) -> put(k, v.toMutableList()) } }
            val familyTaken = HashMap<String, MutableList<Any>>().apply { familyBusy.forEach { (k, v) -> put(k, v.toMutableList()) } }
            val left = ArrayList<Piece>()
            var penalty = 0
            for (u in order) {
                val grid = grids.getValue(u.g)
                var pick: Slot? = null
                var pickCost = Int.MAX_VALUE
                for (s in slots.shuffled(rnd)) {
                    if (s in grid) continue
                    val w = win(u.g, s)
                    if (u.teachers.any { t -> teacherTaken[t]?.any { TimetableClock.clash(it, w) } == true }) continue
                    val sameDay = grid.count { (k, v) -> k.day == s.day && v == u.item }
                    val family = familyTaken[u.family]?.count { TimetableClock.clash(it, w) } ?: 0
                    val cost = sameDay * 10 + family * 25
                    if (cost < pickCost) { pick = s; pickCost = cost }
                    if (cost == 0) break
                }
                if (pick == null) { left += u; continue }
                penalty += pickCost
                grid[pick] = u.item
                val w = win(u.g, pick)
                u.teachers.forEach { teacherTaken.getOrPut(it) { mutableListOf() }.add(w) }
                familyTaken.getOrPut(u.family) { mutableListOf() }.add(w)
            }
            val score = left.size * 10_000 + penalty
            if (score < bestScore) { bestScore = score; best = grids to left }
            if (score == 0) break
        }
        val (grids, left) = best ?: (emptyMap<TtGroup, HashMap<Slot, Int>>() to emptyList())
        val unplaced = left.groupBy { it.g to it.item }.map { (k, us) ->
            val (g, i) = k
            val name = labels[g] ?: "${g.className} ${g.streamName} ${g.sectionName}".trim()
            "$name: ${us.size} period(s) of ${plans[g]!![i].subject} could not be placed"
        }
        return Result(grids.map { (g, m) -> Triple(g.classId, g.streamId, g.sectionId) to Grid(m.toMap()) }.toMap(), unplaced)
    }

    /** Number of seeded tries; the one with the fewest unplaced periods wins. */
    private const val TRIES = 40
}
