/*
 * Drives the real app under Robolectric to check the exam result sheet, and separately checks the
 * rules behind each result row. The screen test seeds exams and saves four marks through the exam
 * repository. It then opens the app and goes through the drawer, Exams and Result sheet before
 * choosing exam, class and stream with the pick helper. Both helpers poll the semantics tree for
 * up to 30 seconds because data loads asynchronously. The row test builds ResultRow values
 * directly and needs no UI.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.exam.nextShared
import com.sollelor.juniorcollege.ui.screens.exam.seedExams
import com.sollelor.juniorcollege.util.ExamRules
import com.sollelor.juniorcollege.util.Xlsx
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExamResultSheetScreenTest {
    /**
     * Not annotated as a rule itself, so it runs only inside the chain below.
     */
    private val rule = createComposeRule()
    /**
     * RuleChain applies the outer rule first, so it is in effect before the compose rule starts
     * its host activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Matches on substrings, so a node whose text only contains the given text also counts; a
     * timeout after 30 seconds fails the test.
     */
    private fun waitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the dropdown labelled field and chooses option from it.
     */
    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performClick()
        waitText(option)
        // Clicks the last node whose text contains the option, relying on the open menu's entry
        // coming after any other node with the same text.
        rule.onAllNodesWithText(option, substring = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    @Test fun showsTheResultsOfAClass() {
        // The ids it returns (students, exam, subjects) key the marks saved below.
        val seed = seedExams(app)
        runBlocking {
            val repo = app.examModuleRepository
            // First student: 70 + 60 = 130 of 200, which the sheet should show as 130/200 and
            // 65.0%.
            repo.saveMark(seed.students[0], seed.examId, seed.englishId, 70.0, 100.0, false)
            repo.saveMark(seed.students[0], seed.examId, seed.physicsId, 60.0, 100.0, false)
            // Second student: 20 of 100 in English and 0 in Physics, the latter saved with the
            // final flag set; this student is expected to show as Detained.
            repo.saveMark(seed.students[1], seed.examId, seed.englishId, 20.0, 100.0, false)
            repo.saveMark(seed.students[1], seed.examId, seed.physicsId, 0.0, 100.0, true)
        }
        // Content is set only after the marks are saved, so the first load already sees them.
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        // Requiring a click action keeps the match to the tappable drawer entry, and scrolling
        // first brings it into view.
        rule.onNode(hasText("Exams") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("Result sheet").performClick()

        // Nothing to share to parents before a sheet with marks is generated.
        rule.onNodeWithContentDescription("Share via teacher WhatsApp").assertIsNotEnabled()

        pick("Exam", "Term Exam 1")
        pick("Class", "First Year")
        pick("Stream", "Science")
        // One summary line counts both students as entered and splits them into one Promoted and
        // one Detained.
        waitText("2 / 2 entered  •  Promoted 1, Detained 1")
        // The rows are in a lazy list: bring each into view before looking.
        listOf("130/200", "65.0%", "Detained").forEach {
            // Scrolls the list until a node with this text is composed; only then can it be
            // asserted.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
            rule.onNodeWithText(it).assertExists()
        }

        // Now the sheet has marks, sharing to parents is offered.
        rule.onNodeWithContentDescription("Share via teacher WhatsApp").assertIsEnabled()
        // Report cards go out as a PDF, the class's mark register as a workbook.
        rule.onNodeWithContentDescription("Report cards PDF").performClick()
        assertEquals("application/pdf", rule.nextShared(app).type)
        rule.onNodeWithContentDescription("Result register").performClick()
        rule.onNodeWithText("This class").performClick()
        // Choosing "This class" in the register dialog shares a workbook with the Xlsx MIME type.
        assertEquals(Xlsx.MIME, rule.nextShared(app).type)
    }

    @Test fun resultRowRules() {
        // Builds a row with one subject marked obtained out of max, a pass line of 33, the given
        // grace, and done of total subjects entered.
        fun row(obtained: Double, max: Double, grace: Double, done: Int, total: Int) = ResultRow(
            1, "1", "Asha", "", true, obtained, max, emptyList(), 33.0, grace, done, total, "Annual",
            listOf(ExamRules.SubjectMark(obtained, max, false)),
        )
        // Grace lifts a 31% to a pass but never above the maximum.
        assertEquals("Promoted", row(31.0, 100.0, 3.0, 2, 2).result)
        // 99 + 5 = 104 would exceed the maximum, so the percent is held at 100.
        assertEquals(100.0, row(99.0, 100.0, 5.0, 2, 2).percent, 0.0)
        // 20 with no grace stays under 33.
        assertEquals("Detained", row(20.0, 100.0, 0.0, 2, 2).result)
        // Only 1 of 2 subjects is entered, so the result reports the gap even though 50 clears the
        // pass line.
        assertEquals("Incomplete (1 of 2 subjects)", row(50.0, 100.0, 0.0, 1, 2).result)
        // 72 against a pass line of 33 gives the First division.
        assertEquals("First", examDivision(72.0, 33.0))
        // 47 falls under the 50 given as the pass line, so the division is Fail.
        assertEquals("Fail", examDivision(47.0, 50.0))
    }
}
