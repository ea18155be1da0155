/*
 * Turns a stream's saved exams into one report card per student, with a row per subject, a column
 * per exam, totals, grace-adjusted percentages, division, rank and an overall remark. build first
 * runs once over every exam to compute each eligible student's percentage and rank, storing them
 * in maps keyed by (exam id, student id). It then maps each student to a Card by reading those
 * maps and re-reading the raw marks for cells and totals. The counted and incomplete rules decide
 * which marks a student is credited with, and they are used in both passes.
 */
package com.sollelor.juniorcollege.util

import java.util.Locale

/**
 * Year-based report-card model.
 *
 * Aggregates a class stream's saved exams into per-student cards: a row per
 * subject (English and MIL pinned first), a column per exam, totals, division,
 * per-exam ranks, grace applied, and subject filtering.
 *
 * Pure logic, no Android deps. The data shapes are declared here; the activity
 * maps the DB rows into them.
 */
object YearReport {

    /** One saved exam of the stream. */
    data class Exam(val id: Long, val name: String, val passPercent: Double, val grace: Double)

    /** One student of the stream. */
    data class Student(
        val id: Long, val name: String, val rollNo: String, val fatherName: String,
        val dob: String, val photoUri: String?, val session: String,
        val workingDays: Int, val presentDays: Int
    )

    /** One subject mark inside an exam. */
    data class Mark(val subject: String, val marks: Double, val maxMarks: Double, val absent: Boolean)

    /** Per-student card, ready to render.
     *  [exams]      : exam names in column order
     *  [subjects]   : (subject, cells per exam) — cell is "obt/max", "AB", or "-" if not taken
     *  [totals]     : per-exam "obt/max" ("-" if not taken)
     *  [percents]   : per-exam percentage after grace ("-" if not taken)
     *  [divisions]  : per-exam division ("Fail" / "Third" / "Second" / "First" / "Incomplete")
     *  [ranks]      : per-exam "i / n" (i within the class for that exam)
     *  [remark]     : overall-percentage remark */
    data class Card(
        val name: String, val rollNo: String, val classStream: String,
        val fatherName: String, val dob: String, val photoUri: String?, val session: String,
        val exams: List<String>, val subjects: List<Pair<String, List<String>>>,
        val totals: List<String>, val percents: List<String>, val divisions: List<String>,
        val ranks: List<String>,
        val workingDays: Int, val presentDays: Int,
        val overallPercent: String, val remark: String
    )

    // ── Pure helpers ─────────────────────────────────────────────────────

    /** "42.0" -> "42", "33.5" -> "33.5". */
    fun num(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(v)

    /** Performance remark by overall percentage. */
    fun remarkFor(pct: Double?): String = when {
        /**
         * A null percentage, meaning the student has no ranked exam, gives an empty remark;
         * otherwise the first threshold met wins, e.g. 59.9 gives the 45-band text.
         */
        pct == null -> ""
        pct >= 80 -> "Excellent performance. Keep it up."
        pct >= 60 -> "Very good. Can do even better with steady effort."
        pct >= 45 -> "Good. Needs more practice to improve further."
        pct >= 33 -> "Satisfactory. Must work harder."
        else -> "Needs serious attention and regular study."
    }

    /**
     * Academic-session start year for a "YYYY-MM-..." date. Sessions start in June, so:
     *   - month >= 6 -> start = year        (e.g. Jun–Dec 2025 -> 2025)
     *   - month <  6 -> start = year - 1    (e.g. Feb–Mar 2026 -> 2025)
     * Returns 0 if the date does not start with a year.
     */
    fun sessionStartYear(isoDate: String): Int {
        // The year must be the first four characters; "2025-08-01" gives 2025, and "abcd" gives 0.
        val yr = isoDate.take(4).toIntOrNull() ?: return 0
        // With no readable month the default of 1 is below 6, so "2026" alone gives 2025.
        val mo = isoDate.drop(5).take(2).toIntOrNull() ?: 1 // January when month missing
        return if (mo >= 6) yr else yr - 1
    }

    // ── Builder ──────────────────────────────────────────────────────────

    /**
     * Build the year cards.
     * [marks] : marks[examId][studentId] -> rows
     * [order] : subject name (lower) -> configured order
     * [own]   : student id -> subject names (lower) the student takes; a missing or
     *           empty entry means all of the student's marks count.
     *           A student with marks but missing any of their own subjects is INCOMPLETE.
     */
    fun build(
        students: List<Student>,
        classStream: String,
        exams: List<Exam>,
        marks: Map<Long, Map<Long, List<Mark>>>,
        order: Map<String, Int>,
        own: Map<Long, Set<String>>
    ): List<Card> {
        /** Marks the student is credited with: all of them, or only the student's own subjects. */
        fun counted(sid: Long, ms: List<Mark>): List<Mark> {
            val mine = own[sid] ?: emptySet()
            // Entries in own are expected lowercase, since only the mark's subject is trimmed and
            // lowercased before the lookup.
            return if (mine.isEmpty()) ms else ms.filter { it.subject.trim().lowercase() in mine }
        }
        /** A student is incomplete if they have marks yet one of their own subjects has none. */
        fun incomplete(sid: Long, ms: List<Mark>): Boolean {
            val mine = own[sid] ?: emptySet()
            if (mine.isEmpty() || ms.isEmpty()) return false
            val got = ms.map { it.subject.trim().lowercase() }.toSet()
            // An absent mark still counts as having the subject; only a subject with no row at all
            // makes the student incomplete.
            return mine.any { it !in got }
        }
        /** Marks shown/totalled for one exam. */
        fun marksOf(eid: Long, sid: Long): List<Mark> =
            counted(sid, marks[eid]?.get(sid).orEmpty())

        /** Subject order: English, then MIL, then the stream's configured order, then anything else. */
        fun subjectKey(n: String): Int = when {
            // English sorts at -2 and MIL at -1, ahead of any configured order; unconfigured
            // subjects get 999 and are then ordered by name.
            n.equals("English", true) -> -2
            n.trim().startsWith("MIL", true) -> -1
            else -> order[n.lowercase()] ?: 999
        }

        // Exam pass: per-exam percent (for rank) and division, grace applied, incomplete excluded.
        val pctOf = HashMap<Pair<Long, Long>, Double>()
        val rankOf = HashMap<Pair<Long, Long>, Int>()
        val classSize = HashMap<Long, Int>()
        for (e in exams) {
            val valid = mutableListOf<Pair<Long, Double>>()
            for (s in students) {
                val ms = marks[e.id]?.get(s.id).orEmpty()
                // Students with no marks or with a missing own subject get no percentage or rank
                // for this exam and are left out of its class size.
                if (ms.isEmpty() || incomplete(s.id, ms)) continue
                val cms = counted(s.id, ms)
                val obtained = cms.filter { !it.absent }.sumOf { it.marks }
                val max = cms.sumOf { it.maxMarks }
                // Grace is added to the obtained marks and capped at the maximum: 30 + 5 out of
                // 100 gives 35, and 98 + 5 is capped at 100; a zero maximum yields 0%.
                val effective = if (max > 0) (obtained + e.grace).coerceAtMost(max) else obtained
                valid.add(s.id to if (max > 0) 100.0 * effective / max else 0.0)
            }
            val sorted = valid.sortedByDescending { it.second }
            // Equal percentages (to two decimals) share a rank.
            var lastPct = Long.MIN_VALUE; var lastRank = 0
            // Ranks are competition style: percentages 80, 80, 70 rank 1, 1, 3, because a tie
            // reuses the previous rank while idx keeps advancing.
            sorted.forEachIndexed { idx, (sid, pct) ->
                val r = if (Math.round(pct * 100) == lastPct) lastRank else idx + 1
                lastPct = Math.round(pct * 100); lastRank = r
                pctOf[e.id to sid] = pct
                rankOf[e.id to sid] = r
            }
            // The size counts only ranked students, so it can be smaller than the stream.
            classSize[e.id] = sorted.size
        }

        // Every student gets a card, in input order, even one with no marks in any exam.
        return students.map { s ->
            val subjectsInOrder = exams.flatMap { e -> marksOf(e.id, s.id).map { it.subject } }
                .distinct().sortedWith(compareBy({ subjectKey(it) }, { it }))

            val subjRows = subjectsInOrder.map { subj ->
                subj to exams.map { e ->
                    marksOf(e.id, s.id).firstOrNull { it.subject == subj }?.let {
                        // A cell takes the first mark whose subject matches exactly, so subjects
                        // that differ only by case or spacing get separate rows.
                        if (it.absent) "AB" else "${num(it.marks)}/${num(it.maxMarks)}"
                    } ?: "-"
                }
            }

            val totals = exams.map { e ->
                val ms = marksOf(e.id, s.id)
                if (ms.isEmpty()) "-" else {
                    // Card totals are the raw marks without grace, so they can disagree with the
                    // grace-adjusted percentage in the same column.
                    val obt = ms.filter { !it.absent }.sumOf { it.marks }
                    val mx = ms.sumOf { it.maxMarks }
                    "${num(obt)}/${num(mx)}"
                }
            }

            // An entry is null where the exam pass skipped the student.
            val pcts = exams.map { pctOf[it.id to s.id] }
            // Incomplete is checked against the raw marks before any percentage, so an incomplete
            // exam never shows Fail or a division.
            val divisions = exams.mapIndexed { i, e ->
                if (incomplete(s.id, marks[e.id]?.get(s.id).orEmpty())) "Incomplete"
                else {
                    val p = pcts[i] ?: return@mapIndexed "-"
                    // A pass mark of zero or less falls back to 33; for example 50% with the
                    // default gives Second, and 30% gives Fail.
                    val pass = if (e.passPercent > 0) e.passPercent else 33.0
                    when {
                        p < pass -> "Fail"
                        p >= 60 -> "First"
                        p >= 45 -> "Second"
                        else -> "Third"
                    }
                }
            }

            // The result reads like "3 / 40", or "-" where the student was not ranked.
            val ranks = exams.map { e ->
                rankOf[e.id to s.id]?.let { "$it / ${classSize[e.id]}" } ?: "-"
            }

            val valid = pcts.filterNotNull()
            // The overall figure is an unweighted mean of per-exam percentages, so 60 and 80 give
            // 70 whatever each exam's maximum.
            val overall = if (valid.isEmpty()) null else valid.average()

            Card(
                s.name, s.rollNo, classStream, s.fatherName, s.dob, s.photoUri, s.session,
                exams.map { it.name }, subjRows, totals,
                pcts.map { it?.let { p -> "%.1f".format(p) } ?: "-" },
                divisions, ranks,
                s.workingDays, s.presentDays,
                overall?.let { "%.1f".format(it) } ?: "-", remarkFor(overall)
            )
        }
    }
}
