/*
 * Robolectric Compose test of class-wide marks entry, plus plain checks of the input helpers
 * markInputError and bioTotalText. The UI test opens marks entry from the drawer and picks exam,
 * class, stream and subject through dropdowns. It then types one valid and one out-of-range mark.
 * It checks that the whole batch is refused and nothing stored, then that both marks are saved
 * once the bad one is replaced.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.exam.seedExams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassMarksEntryScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Waits up to 30 seconds for any node containing the text. On failure it prints the semantics
     * tree before rethrowing, so the log shows what was on screen.
     */
    private fun waitText(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG-TREE " + rule.onRoot().printToString())
        throw e
    }

    /**
     * Opens a dropdown field and clicks the last node containing the option text, which passes
     * over any earlier match of the same text elsewhere on screen.
     */
    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performScrollTo().performClick()
        waitText(option)
        rule.onAllNodesWithText(option, substring = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    @Test fun entersAClassOfMarksAndRefusesAnOutOfRangeOne() {
        val seed = seedExams(app)
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNode(hasText("Marks entry") and hasClickAction()).performScrollTo().performClick()

        pick("Exam", "Term Exam 1")
        pick("Class", "First Year")
        pick("Stream", "Science")
        pick("Subject", "Physics")
        waitText("2 student(s)")

        // The mark fields are taken in screen order, and the test expects that order to match
        // seed.students.
        val fields = rule.onAllNodes(hasSetTextAction() and hasText("Marks"))
        fields[0].performTextInput("45")
        fields[1].performTextInput("120")
        rule.onNodeWithText("Save All Marks").performScrollTo().performClick()
        // 120 is outside 0..100, so the whole save is refused. The first student's valid 45 must
        // not be stored either.
        waitText("must be between 0 and 100 (entered 120). Nothing saved.")
        assertNull(runBlocking { app.database.examModuleDao().findMark(seed.students[0], seed.examId, seed.physicsId) })

        // The refusal's snackbar lies over the button until it times out.
        rule.mainClock.advanceTimeBy(10_000)
        // Only the second field is replaced; the first still holds 45.
        rule.onAllNodes(hasSetTextAction() and hasText("Marks"))[1].performTextReplacement("60")
        rule.onNodeWithText("Save All Marks").performScrollTo().performClick()
        waitText("Saved 2 student(s)")
        // After the save both marks are stored, in the same student order.
        assertEquals(listOf(45.0, 60.0), runBlocking {
            seed.students.map { app.database.examModuleDao().findMark(it, seed.examId, seed.physicsId)!!.marks }
        })
    }

    @Test fun markInputRules() {
        // A blank mark gives no error.
        assertNull(markInputError("", "100", false))
        // With the third argument true, even non-numeric text gives no error.
        assertNull(markInputError("abc", "100", true))
        assertEquals("is not a number (\"4a\")", markInputError("4a", "100", false))
        assertEquals("has an invalid \"out of\" (\"0\")", markInputError("10", "0", false))
        // Botany and zoology add up, 40 + 30 = 70, out of their maxima, 50 + 50 = 100.
        assertEquals("Biology 70/100", bioTotalText(GridInput(bot = "40", zoo = "30", botMax = "50", zooMax = "50")))
        // With zoology missing, no total is shown, only a dash.
        assertEquals("Biology —", bioTotalText(GridInput(bot = "40")))
    }
}
