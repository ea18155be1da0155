/*
 * Each test seeds through seedExams, composes the full app root, opens Exams from the drawer and
 * then the named tool. pick opens a dropdown field and chooses an option. The tests check refusals
 * before input is complete, the dates saved for the time table, and the PDF intents, which
 * nextShared waits for. The PDF tests run in native graphics mode.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The exam screens the hub opens: time table, admit cards and form fill-up. */
@RunWith(RobolectricTestRunner::class)
class ExamToolsScreensTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * On timeout the semantics tree is printed to help diagnose the failure, then the error is
     * rethrown so the test still fails with its cause.
     */
    private fun waitText(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG-TREE " + rule.onRoot().printToString())
        throw e
    }

    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performClick()
        waitText(option)
        // When the option text shows more than once, for example in the field and in the open
        // menu, the last match in the tree is clicked.
        rule.onAllNodesWithText(option, substring = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    private fun openFromHub(tool: String) {
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNode(hasText("Exams") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText(tool).performClick()
    }


    @Test fun timeTableNeedsADateThenSavesTheDates() {
        val seed = seedExams(app)
        openFromHub("Time table")
        pick("Exam", "Term Exam 1")
        pick("Stream", "Science")
        waitText("Physics")
        rule.onNodeWithText("Time table PDF").performClick()
        // With no date entered, asking for the PDF is refused with this message.
        waitText("Enter at least one date first")

        // A Physics date is written straight to the repository for stream 1, which is the seeded
        // Science stream. 2026-07-13 is a Monday.
        runBlocking { app.examModuleRepository.saveScheduleEntry(seed.examId, null, 1, seed.physicsId, "2026-07-13") }
        // Picking the stream again makes the screen reload and show the date written behind its
        // back.
        pick("Stream", "Science")
        waitText("Monday")
        rule.onNodeWithText("Save dates").performClick()
        waitText("Time table saved")
    }

    /**
     * Native graphics mode gives drawing that the PDF pages need.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun timeTableIsSharedAsAPdf() {
        val seed = seedExams(app)
        runBlocking { app.examModuleRepository.saveScheduleEntry(seed.examId, null, 1, seed.physicsId, "2026-07-13") }
        openFromHub("Time table")
        pick("Exam", "Term Exam 1")
        pick("Stream", "Science")
        waitText("Monday")
        rule.onNodeWithText("Time table PDF").performClick()
        assertEquals("application/pdf", rule.nextShared(app).type)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun admitCardsNeedAnExamAndStreamThenAreSharedAsAPdf() {
        seedExams(app)
        openFromHub("Admit cards")
        rule.onNodeWithText("Generate admit cards").performClick()
        // Generating before picking an exam and a stream is refused.
        waitText("Pick an exam and a stream first")
        pick("Exam", "Term Exam 1")
        pick("Stream", "Science")
        // The refusal's snackbar lies over the button until it times out.
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithText("Generate admit cards").performClick()
        assertEquals("application/pdf", rule.nextShared(app).type)
    }

    @Test fun formFillUpTicksAndSearches() {
        val seed = seedExams(app)
        runBlocking {
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "2nd Year"))
            // Both seeded students are moved to class 2, which is the class this form fill-up list
            // shows, hence "0 of 2 done".
            seed.students.forEach { app.studentRepository.updateStudent(app.studentRepository.getById(it)!!.copy(classId = 2)) }
        }
        openFromHub("Form fill-up")
        waitText("0 of 2 done")
        rule.onAllNodes(isToggleable())[0].performClick()
        waitText("1 of 2 done")
        // The first toggle ticked the first seeded student, and the flag is stored on that
        // student's row.
        assertTrue(runBlocking { app.studentRepository.getById(seed.students[0])!!.formFillupDone })
        // "Zed" matches neither Asha nor Bina, so the search leaves the list empty.
        rule.onNode(hasSetTextAction()).performTextInput("Zed")
        waitText("No Second Year students found.")
    }
}
