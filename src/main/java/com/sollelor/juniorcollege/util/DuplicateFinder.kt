/*
 * Finds students who were probably entered twice: the same name and date of birth, the same
 * mobile number, PEN, APAAR id or admission number. Each shared value gives one group.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.screens.reports.DuplicateGroup

/** Likely duplicate student entries. */
object DuplicateFinder {
    /** Groups of two or more [students] sharing a name + DOB, phone, PEN, APAAR id or admission number. */
    fun find(students: List<StudentEntity>): List<DuplicateGroup> {
        val live = students.filter { !it.isDeleted }
        fun norm(v: String) = v.trim().lowercase().replace(Regex("\\s+"), " ")
        val keys: List<Pair<String, (StudentEntity) -> String>> = listOf(
            "Same name and date of birth" to { s -> if (s.dob.isBlank() || s.studentName.isBlank()) "" else norm(s.studentName) + "|" + s.dob.trim() },
            "Same mobile number" to { s -> Phone.tidy(s.mobileNo1).takeLast(10) },
            "Same PEN" to { s -> norm(s.penNo) },
            "Same APAAR id" to { s -> norm(s.apaarId) },
            "Same admission number" to { s -> norm(s.admissionNo) },
        )
        return keys.flatMap { (reason, key) ->
            live.groupBy(key).filter { (k, list) -> k.isNotBlank() && list.size > 1 }
                .map { (k, list) ->
                    val sorted = list.sortedBy { it.id }
                    DuplicateGroup(reason, if ("|" in k) "${sorted.first().studentName.trim()}, born ${sorted.first().dob}" else k, sorted)
                }
        }
    }
}
