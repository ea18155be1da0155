/*
 * Tests the annual report screen. It seeds class XII with two students, their 2025 board results
 * and two achievements, then opens the report from the drawer. It types the board year, first
 * invalid and then valid, and checks the enrolment, pass and topper lines and the achievements
 * listed. Finally it shares the report as a PDF.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AnnualReportScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun showsAndSharesTheSessionsReport() {
        runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
            val ravi = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Ravi Kumar", classId = 2))
            // Ravi has no gender set. The expected "1 boys, 1 girls" line counts him as a boy.
            val sita = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", studentName = "Sita Devi", classId = 2, gender = Gender.FEMALE))
            // 450 of 600 is 75%, giving the line "1. Ravi Kumar: 75%". Sita's 150 of 600 is 25%
            // with FAIL, so 1 of 2 passed, which is 50%.
            app.boardResultRepository.upsert(BoardResultEntity(studentId = ravi, examYear = "2025", totalMarks = 450.0, maxMarks = 600.0, result = "PASS"))
            app.boardResultRepository.upsert(BoardResultEntity(studentId = sita, examYear = "2025", totalMarks = 150.0, maxMarks = 600.0, result = "FAIL"))
            app.officeRepository.saveAchievement(AchievementEntity(studentId = sita, date = "2024-11-05", title = "Quiz", position = "First"), "Asha Rao")
            // This achievement is dated 2023-11-05. The report for board year 2025 shows Sita's
            // 2024 achievement but must not list this one.
            app.officeRepository.saveAchievement(AchievementEntity(studentId = ravi, date = "2023-11-05", title = "Old race"), "Asha Rao")
        }
        rule.openFromDrawer(app, "Annual report")

        val year = rule.onNodeWithText("Board exam year of the session")
        year.performTextClearance()
        // "25" is not four digits, so the screen shows its format hint instead of a report.
        year.performTextInput("25")
        rule.waitForText("Enter the year as four digits, e.g. 2025.")
        year.performTextClearance()
        year.performTextInput("2025")
        rule.waitForText("XII: 2 (1 boys, 1 girls)")
        rule.onNodeWithText("Passed: 1 of 2 (50%)").assertExists()
        rule.onNodeWithText("1. Ravi Kumar: 75%").assertExists()
        // The achievement date is shown as day-month-year.
        rule.onNodeWithText("Sita Devi — Quiz: First · 05-11-2024").performScrollTo().assertExists()
        assertEquals(0, rule.onAllNodes(hasText("Old race", substring = true)).fetchSemanticsNodes().size)

        rule.onNodeWithText("Share as PDF").performScrollTo().performClick()
        // The report is built asynchronously. The test waits for the first started activity, which
        // must be a chooser.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }
}
