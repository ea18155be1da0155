/*
 * Builds a class rank table from each student's marks, one row per student and one column per
 * subject. build first turns every student who has at least one mark into a Calc with counted
 * marks, totals, grace-adjusted percent and an incomplete flag. It then derives the column order,
 * sorts the complete students ahead of the incomplete ones, and assigns ranks and divisions while
 * walking that sorted list. column and num are shared helpers for column names and number text.
 */
package com.sollelor.juniorcollege.util

/**
 * Rank-list builder. Students are ranked by the total % of their OWN subjects;
 * a student with an empty own set has every mark counted.
 */
object RankList {

    data class Mark(val subject: String, val marks: Double, val maxMarks: Double, val absent: Boolean)

    /** rollNo+name+their marks + their own subject names (lower-case). */
    data class Student(val rollNo: String, val name: String, val marks: List<Mark>, val own: Set<String>)

    data class Row(
        val rank: Int, val rollNo: String, val name: String,
        val cells: List<String>,   // marks per column ("AB" for absent, "-" for not done)
        val total: String,         // "obtained/max"
        val percent: String,       // e.g. "41.2"
        val division: String       // First/Second/Third/Fail/Incomplete
    )

    data class Table(val columns: List<String>, val rows: List<Row>)

    /**
     * Every subject whose trimmed name starts with "MIL", in any case, shares the single "MIL"
     * column.
     */
    fun column(subject: String): String =
        if (subject.trim().startsWith("MIL", ignoreCase = true)) "MIL" else subject.trim()

    /**
     * Whole values print with no decimal (45.0 gives "45"), and others print with one decimal
     * (45.5 gives "45.5").
     */
    fun num(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else String.format("%.1f", v)

    /** [order] = subject column order (smaller = earlier). */
    fun build(students: List<Student>, passPercent: Double, grace: Double, order: Map<String, Int>): Table {
        /**
         * A pass percent of zero or less falls back to 33.
         */
        val passMark = if (passPercent > 0) passPercent else 33.0

        data class Calc(val s: Student, val counted: List<Mark>, val obtained: Double, val max: Double, val pct: Double, val incomplete: Boolean)
        val all = students.filter { it.marks.isNotEmpty() }.map { st ->
            val countsAll = st.own.isEmpty()
            val counted = if (countsAll) st.marks
                else st.marks.filter { it.subject.trim().lowercase() in st.own }
            val present = st.marks.map { it.subject.trim().lowercase() }.toSet()
            // A student is incomplete when one of their own subjects has no mark at all, and such
            // a student is never ranked.
            val incomplete = !countsAll && st.own.any { it !in present }
            val obtained = counted.filter { !it.absent }.sumOf { it.marks }
            val max = counted.sumOf { it.maxMarks }
            // Grace is capped at the maximum: 30 obtained plus 5 grace out of 100 gives 35%. With
            // a maximum of 0 the percent is 0.
            val eff = if (max > 0) minOf(obtained + grace, max) else obtained
            Calc(st, counted, obtained, max, if (max > 0) 100.0 * eff / max else 0.0, incomplete)
        }

        /**
         * Columns are ordered with MIL first, then by order, with unlisted subjects at 9999, then
         * by name.
         */
        val columns = all.flatMap { it.counted.map { m -> column(m.subject) } }.distinct()
            .sortedWith(compareBy({ it != "MIL" }, { order[it] ?: 9999 }, { it }))

        /**
         * Incomplete students go after all ranked ones, ordered by roll number, and ties in
         * percent are broken by roll number.
         */
        val ordered = all.filter { !it.incomplete }.sortedWith(compareByDescending<Calc> { it.pct }.thenBy { it.s.rollNo }) +
            all.filter { it.incomplete }.sortedBy { it.s.rollNo }

        var prevTenth = Long.MIN_VALUE
        var prevRank = 0
        val rows = ordered.mapIndexed { i, c ->
            val tenth = Math.round(c.pct * 10)
            val rank = when {
                c.incomplete -> 0
                // Tied students share the earlier rank and the next student takes its position.
                // Percents of 80, 80 and 70 rank 1, 1, 3.
                tenth == prevTenth -> prevRank
                else -> i + 1
            }
            // Incomplete rows sit at the end, so they must not alter the tie state.
            if (!c.incomplete) { prevTenth = tenth; prevRank = rank }

            // When two counted marks map to one column, such as two MIL subjects, the last one
            // fills the cell.
            val byCol = c.counted.associateBy { column(it.subject) }
            val cells = columns.map { col -> byCol[col]?.let { if (it.absent) "AB" else num(it.marks) } ?: "-" }
            val division = when {
                c.incomplete -> "Incomplete"
                c.pct < passMark -> "Fail"
                c.pct >= 60 -> "First"
                c.pct >= 45 -> "Second"
                else -> "Third"
            }
            Row(
                rank = rank, rollNo = c.s.rollNo, name = c.s.name,
                cells = cells, total = "${num(c.obtained)}/${num(c.max)}",
                percent = String.format("%.1f", c.pct), division = division
            )
        }
        return Table(columns, rows)
    }
}
