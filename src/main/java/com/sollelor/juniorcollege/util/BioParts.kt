/*
 * Keeps each part as a short JSON string in one private SharedPreferences file, under a key built
 * from exam, student, subject and part. save writes a live part stamped with the current time.
 * clear turns an existing part into a tombstone, and putFromCloud writes a value unchanged. get,
 * forStudent and forExam drop tombstones, while getRaw and all keep them. Writers and bulk readers
 * synchronize on this object, so clear's read-then-write does not interleave with other writes in
 * the process.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import org.json.JSONObject

/**
 * Botany / Zoology split of a combined "Biology" mark, kept on this device in
 * SharedPreferences, one JSON entry per exam, student, subject and part.
 */
object BioParts {

    /**
     * Fixes the order in which parts are read and printed: Botany before Zoology.
     */
    val PARTS = listOf("Botany", "Zoology")

    /** "<biology name>/<part>" */
    val PART_RE = Regex("""^(.+)/(Botany|Zoology)$""", RegexOption.IGNORE_CASE)

    fun isPartName(subjectName: String): Boolean = PART_RE.matches(subjectName.trim())

    /** Split a composite name into (biology name, part); null when it is not one. */
    fun splitPartName(subjectName: String): Pair<String, String>? =
        PART_RE.matchEntire(subjectName.trim())?.let {
            // The match ignores case, so the part is rewritten in its canonical spelling:
            // "Biology/botany" gives ("Biology", "Botany").
            it.groupValues[1] to (if (it.groupValues[2].equals("Botany", true)) "Botany" else "Zoology")
        }

    fun partName(biologyName: String, part: String): String = "$biologyName/$part"

    /** The split applies to biology papers and only to them. */
    fun appliesTo(subjectName: String?): Boolean =
        subjectName?.contains("biology", ignoreCase = true) == true

    fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("sollelor_bio_parts", Context.MODE_PRIVATE)

    /**
     * Exam 3, student 7, subject 12 and Botany give "e3|s7|b12|Botany". parseKey splits on the
     * bars to read the key back.
     */
    fun key(examId: Long, studentId: Long, subjectId: Long, part: String) =
        "e$examId|s$studentId|b$subjectId|$part"

    /**
     * decode reads the same single-letter field names.
     */
    fun encode(p: Part): String = JSONObject()
        .put("m", p.marks).put("x", p.maxMarks).put("a", p.isAbsent)
        .put("u", p.updatedAt).put("d", p.isDeleted).toString()

    fun decode(s: String?): Part? {
        // Blank, malformed or non-object text yields null instead of an exception. Missing fields
        // fall back to zero or false.
        if (s.isNullOrBlank()) return null
        return try {
            val o = JSONObject(s)
            Part(o.optDouble("m", 0.0), o.optDouble("x", 0.0), o.optBoolean("a", false),
                o.optLong("u", 0L), o.optBoolean("d", false))
        } catch (_: Exception) { null }
    }

    /** Key → [examId, studentId, biologyId, part]; null for anything not ours. */
    fun parseKey(k: String): Entry? {
        val p = k.split('|')
        // Keys of another shape, or with a part not spelled exactly Botany or Zoology, make
        // callers skip the entry.
        if (p.size != 4) return null
        val e = p[0].removePrefix("e").toLongOrNull() ?: return null
        val s = p[1].removePrefix("s").toLongOrNull() ?: return null
        val b = p[2].removePrefix("b").toLongOrNull() ?: return null
        val part = p[3].takeIf { it == "Botany" || it == "Zoology" } ?: return null
        // The value here is a zeroed Part; all replaces it with the decoded one through copy.
        return Entry(e, s, b, part, Part(0.0, 0.0, false, 0L))
    }

    /** The stored part, deletions included. */
    @Synchronized
    fun getRaw(context: Context, examId: Long, studentId: Long, subjectId: Long, part: String): Part? =
        decode(prefs(context).getString(key(examId, studentId, subjectId, part), null))

    /** Live parts only — a deletion (`isDeleted`) is kept as a tombstone, not a mark. */
    fun get(context: Context, examId: Long, studentId: Long, subjectId: Long, part: String): Part? =
        getRaw(context, examId, studentId, subjectId, part)?.takeUnless { it.isDeleted }

    /** The live parts of one student's biology mark. */
    fun forStudent(context: Context, examId: Long, studentId: Long, subjectId: Long): Map<String, Part> =
        PARTS.mapNotNull { p -> get(context, examId, studentId, subjectId, p)?.let { p to it } }.toMap()

    /** studentId → (part → live Part) for every student of one exam and biology subject that has any. */
    @Synchronized
    fun forExam(context: Context, examId: Long, subjectId: Long): Map<Long, Map<String, Part>> {
        val out = HashMap<Long, HashMap<String, Part>>()
        // Every key in the file is scanned and filtered, so the cost grows with all stored parts,
        // not only this exam's.
        for ((k, v) in prefs(context).all) {
            val e = parseKey(k) ?: continue
            if (e.examId != examId || e.subjectId != subjectId) continue
            // Values that are not strings or that fail to decode are skipped silently.
            val p = decode(v as? String) ?: continue
            if (p.isDeleted) continue
            out.getOrPut(e.studentId) { HashMap() }[e.part] = p
        }
        return out
    }

    /** Every entry, including deletions. */
    @Synchronized
    fun all(context: Context): List<Entry> {
        val out = ArrayList<Entry>()
        for ((k, v) in prefs(context).all) {
            val e = parseKey(k) ?: continue
            val p = decode(v as? String) ?: continue
            out.add(e.copy(value = p))
        }
        return out
    }

    @Synchronized
    fun save(context: Context, examId: Long, studentId: Long, subjectId: Long,
             part: String, marks: Double, maxMarks: Double, isAbsent: Boolean) {
        // An absent student's marks are stored as 0 whatever was passed. isDeleted takes its
        // default of false, so saving over a tombstone revives the part.
        val p = Part(marks = if (isAbsent) 0.0 else marks, maxMarks = maxMarks,
            isAbsent = isAbsent, updatedAt = System.currentTimeMillis())
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs(context).edit().putString(key(examId, studentId, subjectId, part), encode(p)).apply()
    }

    /**
     * Remove one side of the split. The entry is marked deleted rather than removed,
     * so the removal still shows up in [all].
     */
    @Synchronized
    fun clear(context: Context, examId: Long, studentId: Long, subjectId: Long, part: String) {
        val cur = getRaw(context, examId, studentId, subjectId, part) ?: return
        // Nothing is written when no part is stored or it is already deleted, so a tombstone keeps
        // its first deletion time.
        if (cur.isDeleted) return
        val p = cur.copy(updatedAt = System.currentTimeMillis(), isDeleted = true)
        prefs(context).edit().putString(key(examId, studentId, subjectId, part), encode(p)).apply()
    }

    /** Stores [value] as given, its timestamp included. */
    @Synchronized
    fun putFromCloud(context: Context, examId: Long, studentId: Long, subjectId: Long,
                     part: String, value: Part) {
        // Unlike save, this does not renew the timestamp, and a deleted value is written as a
        // tombstone.
        prefs(context).edit().putString(key(examId, studentId, subjectId, part), encode(value)).apply()
    }

    /**
     * updatedAt is in epoch milliseconds when written by save or clear.
     */
    data class Part(
        val marks: Double,
        val maxMarks: Double,
        val isAbsent: Boolean,
        val updatedAt: Long,
        val isDeleted: Boolean = false,
    )

    data class Entry(
        val examId: Long,
        val studentId: Long,
        val subjectId: Long,
        val part: String,
        val value: Part,
    )

    /** "Botany 45, Zoology AB" */
    fun breakup(parts: Map<String, Part>): String =
        PARTS.mapNotNull { p -> parts[p]?.let { "$p ${if (it.isAbsent) "AB" else num(it.marks)}" } }
            .joinToString(", ")

    /** " (Botany 45, Zoology AB)", ready to tack onto a narration. Blank when none. */
    fun suffix(parts: Map<String, Part>?): String {
        // A null or empty map gives an empty string, so callers can append the result without
        // checking.
        if (parts.isNullOrEmpty()) return ""
        return " (${breakup(parts)})"
    }

    /** 45.0 → "45", 41.5 → "41.5" */
    fun num(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
}
