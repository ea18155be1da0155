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
}
