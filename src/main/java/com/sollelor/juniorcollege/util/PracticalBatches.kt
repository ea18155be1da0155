/*
 * The practical papers of the science subjects and the lab batches a class is split into for
 * them, as the exam hub's practical attendance sheets print them.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/** Practical papers per subject and the split of the students taking them into lab batches. */
object PracticalBatches {
    /** Most students one lab batch holds. */
    const val MAX_BATCH = 30

    /**
     * The practical papers of [subjectName]: Physics, Chemistry and IT have one each, Biology has
     * its two parts (Botany, Zoology); any other subject has none.
     */
    fun practicalsOf(subjectName: String): List<String> {
        val n = subjectName.trim().lowercase()
        return when {
            n.startsWith("physics") -> listOf("Physics")
            n.startsWith("chemistry") -> listOf("Chemistry")
            n.startsWith("biology") -> BioParts.PARTS
            n == "it" || n.startsWith("information technology") -> listOf("IT")
            else -> emptyList()
        }
    }

    /**
     * [students] in their given order, cut into the fewest batches of at most [MAX_BATCH] whose
     * sizes differ by at most one (the earlier batches take the extra students).
     */
    fun split(students: List<StudentEntity>): List<List<StudentEntity>> {
        if (students.isEmpty()) return emptyList()
        val count = (students.size + MAX_BATCH - 1) / MAX_BATCH
        val base = students.size / count
        val extra = students.size % count
        var from = 0
        return List(count) { i ->
            val size = base + if (i < extra) 1 else 0
            students.subList(from, from + size).also { from += size }
        }
    }
}
