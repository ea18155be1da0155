/*
 * Exam seating: puts the students of the picked groups on the benches of the chosen rooms, two to
 * a bench, so that the two students sharing a bench come from different year classes. Year
 * classes are told apart by the students' class; when one year outnumbers the rest, its extra
 * students sit alone on spare benches, and only when the rooms have no spare benches left do two
 * of one year share a bench (counted in unevenYears). Rooms are filled in the order given and
 * none takes more students than its capacity.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/** Seating plans for exams. */
object SeatingPlan {

    /**
     * One seat taken: [roomName], [bench] (from 1) and [side] ("L" or "R"), the student, the
     * [group] label they were picked under and their [year] ("11th", or "11th (Science)" when the
     * year class was picked by stream).
     */
    data class Seat(
        val roomName: String, val bench: Int, val side: String,
        val year: String, val group: String, val student: StudentEntity,
    )

    /** One room used: its [benches], the [total] students seated and how many are of the first year listed ([firstCount]). */
    data class Room(val roomName: String, val benches: Int, val total: Int, val firstCount: Int)

    /** The plan: students seated, rooms used, every seat in room/bench order, benches shared by one year. */
    data class Result(val total: Int, val rooms: List<Room>, val seats: List<Seat>, val unevenYears: Int)

    private class Who(val s: StudentEntity, val year: Int, val yearLabel: String, val group: String)

    /**
     * Seats the students of [groups] (label → students, in the order given) in [rooms]. Students
     * beyond the rooms' capacity are left out (the caller checks the total first).
     */
    fun distribute(groups: List<Pair<String, List<StudentEntity>>>, rooms: List<ExamRoomEntity>): Result {
        // Year classes in order of first appearance; a year picked as several groups is named by
        // the words its group labels share.
        val yearKeys = groups.flatMap { (_, ss) -> ss.map { it.classId ?: -1L } }.distinct()
        val yearNames = yearKeys.associateWith { k ->
            val labels = groups.filter { (_, ss) -> ss.any { (it.classId ?: -1L) == k } }.map { it.first }
            commonWords(labels)
        }
        val seen = HashSet<Long>()
        val queues = yearKeys.map { ArrayDeque<Who>() }
        groups.forEach { (label, ss) ->
            ss.forEach { s ->
                if (!seen.add(s.id)) return@forEach
                val k = s.classId ?: -1L
                val y = yearKeys.indexOf(k)
                val name = yearNames.getValue(k)
                val rest = label.removePrefix(name).trim()
                queues[y].addLast(Who(s, y, if (rest.isEmpty() || name.isEmpty()) label else "$name ($rest)", label))
            }
        }
        val rs = rooms.filter { it.capacity > 0 }
        val fullBenches = rs.sumOf { it.capacity / 2 }
        val halfBenches = rs.sumOf { it.capacity % 2 }

        // Pair the two largest years while two remain; the rest sit alone.
        val pairs = ArrayList<List<Who>>()
        while (true) {
            val two = queues.filter { it.isNotEmpty() }.sortedByDescending { it.size }.take(2)
            if (two.size < 2) break
            pairs += listOf(two[0].removeFirst(), two[1].removeFirst()).sortedBy { it.year }
        }
        val singles = ArrayList(queues.flatten())
        // Break pairs that cannot get a two-seat bench; then, while benches run short, seat two
        // lone students together.
        while (pairs.size > fullBenches) singles.addAll(pairs.removeAt(pairs.size - 1))
        while (pairs.size + singles.size > fullBenches + halfBenches && singles.size >= 2 && pairs.size < fullBenches) {
            pairs += listOf(singles.removeAt(singles.size - 1), singles.removeAt(singles.size - 1)).sortedBy { it.year }
        }

        val seats = ArrayList<Seat>()
        val used = ArrayList<Room>()
        var pi = 0
        var si = 0
        for (r in rs) {
            val benches = (r.capacity + 1) / 2
            val inRoom = ArrayList<Seat>()
            for (b in 1..benches) {
                val twoSeats = b * 2 <= r.capacity
                // Pairs take two-seat benches first; the counts above leave enough benches for
                // the lone students after them.
                val unit: List<Who> = when {
                    twoSeats && pi < pairs.size -> pairs[pi++]
                    si < singles.size -> listOf(singles[si++])
                    else -> emptyList()
                }
                unit.forEachIndexed { i, w ->
                    inRoom += Seat(r.name, b, if (i == 0) "L" else "R", w.yearLabel, w.group, w.s)
                }
            }
            if (inRoom.isEmpty()) continue
            seats += inRoom
            used += Room(r.name, benches, inRoom.size, 0)
        }
        // firstCount counts the first year class met in seat order, as the plan lists it.
        val firstYear = seats.firstOrNull()?.year?.substringBefore(" (")
        val rooms2 = used.map { room ->
            room.copy(firstCount = seats.count { it.roomName == room.roomName && it.year.substringBefore(" (") == firstYear })
        }
        val uneven = seats.groupBy { it.roomName to it.bench }.values.count { bench ->
            bench.size == 2 && bench[0].student.classId == bench[1].student.classId
        }
        return Result(seats.size, rooms2, seats, uneven)
    }

    /** The leading words all [labels] share ("11th Science", "11th Arts" → "11th"). */
    private fun commonWords(labels: List<String>): String {
        if (labels.size <= 1) return labels.firstOrNull().orEmpty()
        val split = labels.map { it.split(' ') }
        val n = split.minOf { it.size }
        val out = ArrayList<String>()
        for (i in 0 until n) {
            val w = split[0][i]
            if (split.all { it[i] == w }) out += w else break
        }
        return out.joinToString(" ")
    }
}
