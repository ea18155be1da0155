/*
 * Robolectric Compose test of the duplicate finder opened from the Reports screen. It adds two
 * students whose names differ only in case and spacing but share a date of birth, plus two
 * same-named students with no date of birth. It then expects exactly one group, labelled with the
 * first student's name as entered.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuplicateStudentsScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun studentsEnteredTwiceAreGroupedFromTheReports() {
        seedClass(app)
        addStudents(app,
            StudentEntity(admissionNo = "A1", studentName = "Asha Rao", dob = "2008-05-01"),
            StudentEntity(admissionNo = "A2", studentName = " asha  rao", dob = "2008-05-01"),
            // Neither has a date of birth: a blank DOB never makes a pair.
            StudentEntity(admissionNo = "A3", studentName = "Binu"),
            StudentEntity(admissionNo = "A4", studentName = "Binu"))
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Missing details, photos", substring = true).performClick()
        rule.onNodeWithText("Duplicate Finder").performScrollTo().performClick()
        // Only the Asha pair counts; the two Binu records without a date of birth add nothing.
        rule.waitShown("1 possible duplicate(s)")
        rule.onNodeWithText("Same name and date of birth: Asha Rao, born 2008-05-01").assertExists()
        rule.onNodeWithText("Asha Rao · Adm A1", substring = true).assertExists()
    }
}
