/*
 * Bell timings of the timetable: the start and end of each period (per group or for everyone),
 * special timings for single dates (exam days, half days), their JSON forms kept in the settings
 * table, and the Clock that gives the time window of a timetable cell so that two cells can be
 * checked for a clash even when groups ring different bells.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePeriodEntity
import org.json.JSONArray
import org.json.JSONObject

/** Period timings and their stored forms. */
object TimetableClock {

    /** Bells key that applies to every group without bells of its own. */
    const val DEFAULT_KEY = "*"

    /** Bells key of one class/stream/section group. */
    fun key(classId: Long, streamId: Long, sectionId: Long): String = "$classId|$streamId|$sectionId"

    /** Start and end ("HH:mm") of each period number. */
    data class Bells(val times: Map<Int, Pair<String, String>>)

    /** Timings used on one date instead of the usual bells, with a note (e.g. "Half day"). */
    data class Special(val note: String, val bells: Bells)

    /** A time window on a weekday, in minutes from midnight (end exclusive). */
    data class Window(val day: Int, val start: Int, val end: Int) {
        /** Whether this window and [o] share any minute on the same day. */
        fun overlaps(o: Window): Boolean = day == o.day && start < o.end && o.start < end
    }

    /** Whether two windows (as handed out by [Clock.win]) clash. */
    fun clash(a: Any, b: Any): Boolean =
        if (a is Window && b is Window) a.overlaps(b) else a == b

    /**
     * Gives each cell its time window: the group's own bells, else the default bells, else the
     * period's saved start/end; a period with no times at all stands for itself (period n of a
     * day clashes only with period n of that day). [special] replaces every group's bells.
     */
    class Clock(
        private val bells: Map<String, Bells> = emptyMap(),
        periods: List<TimetablePeriodEntity> = emptyList(),
        private val special: Special? = null,
    ) {
        private val saved = periods.associate { it.number to (it.startTime to it.endTime) }

        /** The time window of [entry]'s period on its day. */
        fun win(entry: TimetableEntryEntity): Any {
            val times = special?.bells?.times?.get(entry.period)
                ?: bells[key(entry.classId, entry.streamId, entry.sectionId)]?.times?.get(entry.period)
                ?: bells[DEFAULT_KEY]?.times?.get(entry.period)
                ?: saved[entry.period]
            val s = times?.first?.let(::minutes)
            val e = times?.second?.let(::minutes)
            return if (s != null && e != null && e > s) Window(entry.day, s, e)
            else Window(entry.day, -10_000 - entry.period * 10, -10_000 - entry.period * 10 + 1)
        }
    }

    /** "HH:mm" as minutes from midnight, or null. */
    fun minutes(hhmm: String): Int? {
        val p = hhmm.trim().split(':')
        val h = p.getOrNull(0)?.toIntOrNull() ?: return null
        val m = p.getOrNull(1)?.toIntOrNull() ?: return null
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    private fun bellsToJson(b: Bells) = JSONArray().apply {
        b.times.toSortedMap().forEach { (n, t) -> put(JSONObject().put("p", n).put("s", t.first).put("e", t.second)) }
    }

    private fun bellsFrom(a: JSONArray?): Bells {
        val m = LinkedHashMap<Int, Pair<String, String>>()
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            m[o.optInt("p")] = o.optString("s") to o.optString("e")
        }
        return Bells(m)
    }

    /** Saved bells by key; an empty map for blank or unreadable text. */
    fun parseBells(json: String?): Map<String, Bells> = try {
        val o = JSONObject(json ?: "")
        o.keys().asSequence().associateWith { bellsFrom(o.optJSONArray(it)) }
    } catch (e: Exception) { emptyMap() }

    /** The stored form of [map] (read back by [parseBells]). */
    fun bellsJson(map: Map<String, Bells>): String =
        JSONObject().apply { map.forEach { (k, b) -> put(k, bellsToJson(b)) } }.toString()

    /** Special timings by date (yyyy-MM-dd); an empty map for blank or unreadable text. */
    fun parseSpecial(json: String?): Map<String, Special> = try {
        val o = JSONObject(json ?: "")
        o.keys().asSequence().associateWith { d ->
            val s = o.getJSONObject(d)
            Special(s.optString("note"), bellsFrom(s.optJSONArray("bells")))
        }
    } catch (e: Exception) { emptyMap() }

    /** The stored form of [map] (read back by [parseSpecial]). */
    fun specialJson(map: Map<String, Special>): String = JSONObject().apply {
        map.forEach { (d, s) -> put(d, JSONObject().put("note", s.note).put("bells", bellsToJson(s.bells))) }
    }.toString()
}
