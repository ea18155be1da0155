/*
 * Checks which named exams ExamRules.reviewNeeded flags. The annual exam is not flagged even with
 * an absent subject, while routine tests are flagged for an absent subject or for a subject below
 * the pass percentage.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.util.ExamRules.SubjectMark
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExamRulesTest {
    private val good = SubjectMark(50.0, 100.0, false)

    @Test fun onlyRoutineTestsNeedAReview() {
        assertFalse(ExamRules.reviewNeeded("Annual Exam", 33.0, listOf(SubjectMark(0.0, 100.0, true)), 10.0))
        assertTrue(ExamRules.reviewNeeded("classtest 2", 33.0, listOf(good), 20.0))
        assertTrue(ExamRules.reviewNeeded("Monthly Test", 33.0, listOf(good, SubjectMark(0.0, 100.0, true)), 50.0))
        assertTrue(ExamRules.reviewNeeded("Unit Test", 33.0, listOf(good, SubjectMark(10.0, 50.0, false)), 50.0))
        // A subject with a maximum of 0 does not count as a low mark.
        assertFalse(ExamRules.reviewNeeded("Weekly", 33.0, listOf(good, SubjectMark(0.0, 0.0, false)), 50.0))
    }
}
