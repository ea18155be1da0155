/*
 * Tests the exams hub, which is reached from the app drawer. It covers creating an exam with its
 * blank-name check, locking and deleting that exam, and sharing an attendance sheet as an Excel
 * workbook. A plain unit check covers PracticalBatches. The UI tests seed through seedExams, which
 * also signs in an admin, then openHub composes the full app root and navigates. After each UI
 * step the result is read back through examModuleRepository.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Intent
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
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
import com.sollelor.juniorcollege.util.PracticalBatches
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.sollelor.juniorcollege.util.Xlsx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExamHubScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Waits for up to 30 s for any node containing the text; it throws on timeout.
     */
    private fun waitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openHub() {
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        // Several nodes may carry the text "Exams". hasClickAction keeps only the drawer entry
        // that can be clicked.
        rule.onNode(hasText("Exams") and hasClickAction()).performScrollTo().performClick()
        // The seeded exam's name appearing shows that the hub has loaded its list.
        waitText("Term Exam 1")
    }

    @Test fun createsLocksAndDeletesAnExam() {
        seedExams(app)
        openHub()
        // In the merged tree the label's text is folded into the button and has no descendant. The
        // unmerged tree keeps the Text as a child, so hasAnyDescendant can match the clickable
        // parent.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText("New exam")), useUnmergedTree = true).performClick()
        // A blank name is refused.
        rule.onNodeWithText("Save").performClick()
        waitText("Enter the exam name")
        rule.onNode(hasSetTextAction() and hasText("Exam name")).performTextInput("Half Yearly")
        // Replacement overwrites whatever the field already holds, so it ends as exactly "50" and
        // saves as 50.0.
        rule.onNode(hasSetTextAction() and hasText("Max marks")).performTextReplacement("50")
        rule.onNodeWithText("Save").performClick()
        waitText("Half Yearly")
        // first() on the flow takes the current exam list once, and from it the new exam's row and
        // id.
        val saved = runBlocking { app.examModuleRepository.observeExams().first().first { it.name == "Half Yearly" } }
        assertEquals(50.0, saved.maxMarks, 0.0)

        // Index 0 is the first Lock in the tree. The repository check on saved.id confirms that
        // the click locked Half Yearly.
        rule.onAllNodes(hasText("Lock"))[0].performClick()
        waitText("(locked)")
        assertTrue(runBlocking { app.examModuleRepository.getExam(saved.id)!!.locked })

        rule.onAllNodes(hasText("Delete"))[0].performClick()
        // The first click opens the confirmation. The last Delete node in the tree is then clicked
        // to confirm it.
        rule.onAllNodes(hasText("Delete"))[rule.onAllNodes(hasText("Delete")).fetchSemanticsNodes().size - 1].performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Half Yearly", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Only the seeded exam is left, so the delete removed just the new one.
        assertEquals(listOf("Term Exam 1"), runBlocking { app.examModuleRepository.observeExams().first().map { it.name } })
    }

    @Test fun attendanceSheetsOfAnExamAreSharedAsAWorkbook() {
        seedExams(app)
        openHub()
        rule.onNodeWithText("Attendance sheet").performClick()
        rule.onNodeWithText("Excel").performClick()
        // nextShared unwraps a chooser, so this checks the type of the shared file itself.
        assertEquals(Xlsx.MIME, rule.nextShared(app).type)
    }

    @Test fun practicalBatchesSplitEvenlyAndOnlyForLabSubjects() {
        // For 65 students the expected split is 22, 22, 21: sizes differ by at most one, and the
        // larger groups come first.
        val students = (1..65).map { StudentEntity(id = it.toLong(), rollNo = "$it") }
        assertEquals(listOf(22, 22, 21), PracticalBatches.split(students).map { it.size })
        // Biology expands to two practical subjects; English has none.
        assertEquals(listOf("Botany", "Zoology"), PracticalBatches.practicalsOf("Biology"))
        assertTrue(PracticalBatches.practicalsOf("English").isEmpty())
    }
}
