/*
 * Checks how RankList.build orders and ranks rows, orders its columns and applies grace marks,
 * using small student lists.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.util.RankList.Mark
import com.sollelor.juniorcollege.util.RankList.Student
import org.junit.Assert.assertEquals
import org.junit.Test

class RankListTest {
    /**
     * Each mark is out of 100 and not absent. own lists the student's own subjects.
     */
    private fun st(roll: String, vararg marks: Pair<String, Double>, own: Set<String> = emptySet()) =
        Student(roll, "S$roll", marks.map { Mark(it.first, it.second, 100.0, false) }, own)

    @Test fun tiesShareRankAndIncompleteStudentsGoLast() {
        val table = RankList.build(
            listOf(
                st("4", "English" to 70.0),
                st("2", "English" to 80.0),
                st("1", "English" to 90.0, own = setOf("english", "physics")),
                st("3", "English" to 80.0),
                st("5"),
            ), passPercent = 33.0, grace = 0.0, order = emptyMap()
        )
        // Rows run by marks, highest first. Student 1 comes last despite scoring 90, because its
        // own subjects include physics, which has no mark. Student 5 has no marks and is left out.
        assertEquals(listOf("2", "3", "4", "1"), table.rows.map { it.rollNo })
        // The two 80s share rank 1, the next rank is 3, and the incomplete row gets rank 0.
        assertEquals(listOf(1, 1, 3, 0), table.rows.map { it.rank })
        assertEquals(listOf("First", "First", "First", "Incomplete"), table.rows.map { it.division })
    }

    @Test fun milColumnsComeFirstAndGraceIsCappedAtTheMaximum() {
        val table = RankList.build(
            listOf(
                Student("1", "A", listOf(Mark("Physics", 30.0, 100.0, false), Mark("MIL Odia", 0.0, 100.0, true)), emptySet()),
                Student("2", "B", listOf(Mark("English", 100.0, 100.0, false)), emptySet()),
            ), passPercent = 0.0, grace = 5.0, order = mapOf("English" to 1, "Physics" to 2)
        )
        // The MIL subject is shown as MIL ahead of the others. English and Physics then follow the
        // order map, 1 then 2.
        assertEquals(listOf("MIL", "English", "Physics"), table.columns)
        val a = table.rows.single { it.rollNo == "1" }
        // An absent subject prints AB, and a subject the student lacks prints "-".
        assertEquals(listOf("AB", "-", "30"), a.cells)
        assertEquals("30/200", a.total)
        // Grace of 5 is added to the 30 marks, and 35 out of 200 gives 17.5, though the total
        // still shows 30. The absent MIL subject keeps its 100 in the maximum.
        assertEquals("17.5", a.percent)
        assertEquals("Fail", a.division)
        // Grace on a full 100 stays capped at 100.
        assertEquals("100.0", table.rows.single { it.rollNo == "2" }.percent)
    }
}
