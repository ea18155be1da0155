/*
 * Today's attendance by class group: how many students of each group were marked present or
 * absent, and which groups have no mark at all yet.
 */
package com.sollelor.juniorcollege.util

/** The day's attendance summed up by class group. */
object DailySummary {

    /** A student reduced to an id and the label of the group they are marked in (e.g. "XI Science"). */
    data class StudentLite(val id: Long, val group: String)

    /** One group's marks for the day: [present] and [absent] marked, [unmarked] not yet marked. */
    data class GroupCount(val group: String, val present: Int, val absent: Int, val unmarked: Int)

    /** Label used for students whose group is blank. */
    const val NO_GROUP = "(No class)"

    /**
     * Groups the students and counts [marked] (student id to true when present, false when
     * absent; students without a mark are missing). First: counts of the groups where at least one
     * student is marked; second: names of the groups where nobody is marked yet. Both sorted by
     * group name.
     */
    fun attendanceByGroup(students: List<StudentLite>, marked: Map<Long, Boolean>): Pair<List<GroupCount>, List<String>> {
        val groups = students.groupBy { it.group.ifBlank { NO_GROUP } }.toSortedMap()
        val counts = mutableListOf<GroupCount>()
        val notMarked = mutableListOf<String>()
        for ((group, members) in groups) {
            val present = members.count { marked[it.id] == true }
            val absent = members.count { marked[it.id] == false }
            if (present + absent == 0) notMarked += group
            else counts += GroupCount(group, present, absent, members.size - present - absent)
        }
        return counts to notMarked
    }
}
