/*
 * Tests the board results screen end to end under Robolectric, and the pure result rules it uses.
 * The first test signs in an admin, seeds two classes and three students, opens the screen from
 * the drawer, and enters marks for two students through the edit dialog. It then checks the
 * running header, the pass and fail labels, the pass rate and the stored rows. The second test
 * passes fixed rows straight to Insights and to this package's batchEndYear and keepsOldResult.
 * Setup writes through the same app object the screen reads from, so the UI sees the seeded data
 * directly.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.waitForText
import com.sollelor.juniorcollege.util.Insights
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardResultsScreenTest {
    /**
     * Registered only through the chain below, so it is applied once and sits inside
     * RegisterComponentActivity.
     */
    private val rule = createComposeRule()
    /**
     * RuleChain runs the outer rule's setup first and its teardown last, so
     * RegisterComponentActivity is in place before the compose rule starts its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun entersTwoResultsAndShowsThePassRate() {
        // The block's value is its last expression, Ravi's addStudent result, so ravi holds his
        // student id for the lookup at the end.
        val ravi = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "First Year"))
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "Second Year"))
            // Asha Junior is in First Year, and the header below counts 2 rather than 3, so she is
            // not among the students this screen expects results for.
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A0", studentName = "Asha Junior", classId = 1))
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", studentName = "Sita Devi", classId = 2))
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Ravi Kumar", classId = 2))
        }
        rule.openFromDrawer(app, "Board results")

        rule.waitForText("0 of 2 results entered")
        rule.onNodeWithText("Ravi Kumar").performScrollTo().performClick()
        // More marks than the maximum cannot be saved.
        rule.onNodeWithText("Total marks").performTextInput("650")
        // 650 is above the 600 maximum checked at the end, so Save stays disabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("Cancel").performClick()
        // Cancel drops the dialog, so the reopened field is empty and 450 is not appended to 650.
        rule.onNodeWithText("Ravi Kumar").performScrollTo().performClick()
        rule.onNodeWithText("Total marks").performTextInput("450")
        rule.onNodeWithText("Save").performClick()
        // 450 of a 600 maximum is 75%.
        rule.waitForText("75% Pass")

        rule.onNodeWithText("Sita Devi").performScrollTo().performClick()
        rule.onNodeWithText("Total marks").performTextInput("150")
        // Fail is chosen by hand. 150 of 600 gives the 25% shown next.
        rule.onNodeWithText("Fail").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("25% Fail")
        // One pass out of two entered results gives 50%.
        rule.onNodeWithText("Pass rate 50%", substring = true).assertExists()
        val r = runBlocking { app.boardResultRepository.observeAll().first().single { it.studentId == ravi } }
        // The exam year defaults to the current year, and the chosen result is stored as PASS.
        assertEquals(listOf(LocalDate.now().year.toString(), "PASS"), listOf(r.examYear, r.result))
        assertEquals(600.0, r.maxMarks, 0.0)
    }

    @Test fun resultRules() {
        val rows = listOf(
            Insights.BoardRow(1, "A", "Science", 80.0, "PASS"),
            Insights.BoardRow(2, "B", "Science", 30.0, "FAIL"),
            Insights.BoardRow(3, "C", "Arts", 90.0, "PASS"),
        )
        val a = Insights.boardAnalysis(rows)
        // Two of the three rows pass: 2 / 3 = 66.666..., expected as 66.67.
        assertEquals(66.67, a.overall.percent, 0.0)
        // Arts has one pass of one (100) and Science one of two (50). Arts is listed first.
        assertEquals(listOf("Arts" to 100.0, "Science" to 50.0), a.byStream.map { it.label to it.percent })
        // C (90) comes before A (80). B, which failed, is left out even though the limit of 5 has
        // room.
        assertEquals(listOf("C", "A"), Insights.toppers(rows, 5).map { it.name })
        // A zero maximum gives 0 instead of dividing by zero.
        assertEquals(0.0, Insights.boardPercent(10.0, 0.0), 0.0)
        // Whole numbers lose their decimal part, while 85.5 keeps its one digit.
        assertEquals("85" to "85.5", Insights.fmtNum(85.0) to Insights.fmtNum(85.5))
        // A two-digit end year takes the century of the start year, so 2023-24 gives 2024. A
        // four-digit end year is returned as it stands.
        assertEquals("2024", batchEndYear("FY 2023-24"))
        assertEquals("2027", batchEndYear("2024-2027"))
        val old = BoardResultEntity(studentId = 1, examYear = "2023", result = "PASS")
        // With a 2023 result and the year 2024, a passed-out student keeps the old result, while
        // ex-regular and active students do not.
        assertTrue(keepsOldResult(StudentStatus.PASSED_OUT, old, "2024"))
        assertFalse(keepsOldResult(StudentStatus.EX_REGULAR, old, "2024"))
        assertFalse(keepsOldResult(StudentStatus.ACTIVE, old, "2024"))
    }
}
