/*
 * Checks the year report cards built from students' marks across exams, and how a date gives the
 * session start year.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.util.YearReport.Exam
import com.sollelor.juniorcollege.util.YearReport.Mark
import com.sollelor.juniorcollege.util.YearReport.Student
import org.junit.Assert.assertEquals
import org.junit.Test

class YearReportTest {
    private fun student(id: Long) = Student(id, "S$id", "$id", "F$id", "2008-01-01", null, "2024-25", 200, 180)
    private fun m(subject: String, marks: Double, absent: Boolean = false) = Mark(subject, marks, 100.0, absent)

    @Test fun cardsCarryRanksDivisionsAndRemarks() {
        val exams = listOf(Exam(1, "Unit Test", 33.0, 5.0), Exam(2, "Half Yearly", 0.0, 0.0))
        // Outer keys are exam ids and inner keys student ids. Student 1 sits both exams, student 2
        // only the Unit Test with Physics absent, and student 3 only Unit Test English.
        val marks = mapOf(
            1L to mapOf(1L to listOf(m("Physics", 78.0), m("English", 80.0)), 2L to listOf(m("English", 20.0), m("Physics", 0.0, true)),
                3L to listOf(m("English", 90.0))),
            2L to mapOf(1L to listOf(m("English", 50.0), m("Physics", 50.0))),
        )
        // Student 3 is expected to take English and Physics but has only English, hence
        // Incomplete, no overall percent and an empty remark.
        val own = mapOf(3L to setOf("english", "physics"))
        val cards = YearReport.build(listOf(student(1), student(2), student(3)), "XI Science", exams, marks, mapOf("physics" to 1), own)

        val a = cards[0]
        // English comes first although Physics was given first in the Unit Test marks.
        assertEquals(listOf("English", "Physics"), a.subjects.map { it.first })
        assertEquals(listOf("80/100", "50/100"), a.subjects[0].second)
        assertEquals(listOf("81.5", "50.0"), a.percents)
        assertEquals(listOf("First", "Second"), a.divisions)
        // Only students 1 and 2 are ranked in the Unit Test, and student 1 alone in the Half
        // Yearly, hence 1 / 1.
        assertEquals(listOf("1 / 2", "1 / 1"), a.ranks)
        assertEquals("65.8", a.overallPercent)
        assertEquals("Very good. Can do even better with steady effort.", a.remark)

        val b = cards[1]
        assertEquals(listOf("AB", "-"), b.subjects.single { it.first == "Physics" }.second)
        // The absent Physics counts as 0 of 100, giving 20 of 200; the Half Yearly that student 2
        // never sat shows as -.
        assertEquals(listOf("20/200", "-"), b.totals)
        assertEquals(listOf("Fail", "-"), b.divisions)
        assertEquals(listOf("2 / 2", "-"), b.ranks)

        val c = cards[2]
        assertEquals(listOf("Incomplete", "-"), c.divisions)
        assertEquals("-", c.overallPercent)
        assertEquals("", c.remark)
    }

    @Test fun sessionsStartInJune() {
        assertEquals(2025, YearReport.sessionStartYear("2025-06-01"))
        assertEquals(2025, YearReport.sessionStartYear("2026-03-31"))
        assertEquals(2025, YearReport.sessionStartYear("2026"))
        // A date before June belongs to the session begun the year before, a bare year is read the
        // same way, and unparseable text gives 0.
        assertEquals(0, YearReport.sessionStartYear("abcd"))
    }
}
