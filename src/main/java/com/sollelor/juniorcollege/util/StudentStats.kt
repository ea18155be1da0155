/*
 * Cross-tab counts of students: rows by one attribute, columns by another, with row totals and a
 * grand-total row of column sums. The dashboard's strength table is class × stream of active
 * students.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus

/** Student counts as tables. */
object StudentStats {

    /** One table row: its [label], one count per column and their [total]. */
    data class Row(val label: String, val cells: List<Int>, val total: Int)

    /**
     * A table with [columns] headings and [rows]; [firstHeader] heads the label column. [grand]
     * sums each column over the rows.
     */
    data class Matrix(val columns: List<String>, val rows: List<Row>, val firstHeader: String = "") {
        /** The "Total" row: column sums and their sum. */
        val grand: Row
            get() {
                val sums = columns.indices.map { c -> rows.sumOf { it.cells.getOrElse(c) { 0 } } }
                return Row("Total", sums, sums.sum())
            }
    }

    /** Label of the row or column that gathers students with no (known) class or stream. */
    const val NONE = "—"

    /**
     * Active students counted by class (rows, in [classes] order) and stream (columns, in
     * [streams] order). Students whose class or stream is missing or unknown are counted in an
     * extra "—" row or column, added only when such students exist, so the grand total is the
     * number of active students.
     */
    fun matrix(students: List<StudentEntity>, classes: List<ClassEntity>, streams: List<StreamEntity>): Matrix {
        val active = students.filter { it.status == StudentStatus.ACTIVE && !it.isDeleted }
        val classIds = classes.map { it.id }.toSet()
        val streamIds = streams.map { it.id }.toSet()
        val rowKeys: List<Long?> = classes.map { it.id } + (if (active.any { it.classId !in classIds }) listOf(null) else emptyList())
        val colKeys: List<Long?> = streams.map { it.id } + (if (active.any { it.streamId !in streamIds }) listOf(null) else emptyList())
        val counts = active.groupingBy {
            (it.classId?.takeIf { id -> id in classIds }) to (it.streamId?.takeIf { id -> id in streamIds })
        }.eachCount()
        val classNames = classes.associate { it.id to it.name }
        val streamNames = streams.associate { it.id to it.name }
        val rows = rowKeys.map { cls ->
            val cells = colKeys.map { st -> counts[cls to st] ?: 0 }
            Row(cls?.let { classNames[it] } ?: NONE, cells, cells.sum())
        }
        return Matrix(colKeys.map { st -> st?.let { streamNames[it] } ?: NONE }, rows, "Class")
    }

    /** Counts [students] by [rowOf] (rows, in [rowOrder]) and [colOf] (columns, in [cols]); "—" gathers the unknown. */
    private fun tab(
        students: List<StudentEntity>, first: String, rowOrder: List<String>, cols: List<String>,
        rowOf: (StudentEntity) -> String?, colOf: (StudentEntity) -> List<String>,
    ): Matrix {
        val counts = HashMap<Pair<String, String>, Int>()
        val rowKeys = LinkedHashSet(rowOrder)
        students.forEach { s ->
            val r = rowOf(s) ?: NONE
            rowKeys += r
            colOf(s).forEach { c -> counts.merge(r to c, 1, Int::plus) }
        }
        val rows = rowKeys.map { r -> cols.map { c -> counts[r to c] ?: 0 }.let { Row(r, it, it.sum()) } }.filter { it.total > 0 }
        return Matrix(cols, rows, first)
    }

    /** Students by class (rows) and gender (Boys, Girls, Other). */
    fun byGender(students: List<StudentEntity>, classNames: Map<Long, String>): Matrix =
        tab(students, "Class", classNames.values.toList(), listOf("Boys", "Girls", "Other"), { it.classId?.let(classNames::get) }) {
            listOf(when (it.gender.name) { "MALE" -> "Boys"; "FEMALE" -> "Girls"; else -> "Other" })
        }

    /** Students by class (rows) and caste category (columns as written, "—" when blank). */
    fun byCaste(students: List<StudentEntity>, classNames: Map<Long, String>): Matrix {
        val castes = students.map { it.casteCategory.trim().ifBlank { NONE } }.distinct().sorted()
        return tab(students, "Class", classNames.values.toList(), castes, { it.classId?.let(classNames::get) }) {
            listOf(it.casteCategory.trim().ifBlank { NONE })
        }
    }

    /** Students by batch (rows) and whether they live in the hostel (Hosteller, Day scholar). */
    fun hostelByBatch(students: List<StudentEntity>, batchNames: Map<Long, String>): Matrix =
        tab(students, "Batch", batchNames.values.toList(), listOf("Hosteller", "Day scholar"), { it.batchId?.let(batchNames::get) }) {
            listOf(if (it.isHosteller) "Hosteller" else "Day scholar")
        }

    /** Students by class (rows) and each of [subjects] (id to name) they take, per [subjectsOf] (student id to subject ids). */
    fun bySubject(
        students: List<StudentEntity>, classNames: Map<Long, String>,
        subjects: List<Pair<Long, String>>, subjectsOf: Map<Long, Set<Long>>,
    ): Matrix = tab(students, "Class", classNames.values.toList(), subjects.map { it.second }, { it.classId?.let(classNames::get) }) { s ->
        val mine = subjectsOf[s.id].orEmpty()
        subjects.filter { it.first in mine }.map { it.second }
    }
}
