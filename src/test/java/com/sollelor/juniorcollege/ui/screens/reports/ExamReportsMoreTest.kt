/*
 * Robolectric Compose tests for exam analysis, board exam readiness, Batch in a Box and the marks
 * tracker. Each test seeds exam data with seedExams, sometimes adds marks or records through
 * repositories, and starts SollelorAppRoot with a nav controller kept in a field. Screens are
 * reached either by navigating that controller to a route on the UI thread or through the drawer
 * menu. Dropdowns are set with pick before results are awaited with waitText.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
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
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.exam.nextShared
import com.sollelor.juniorcollege.ui.screens.exam.seedExams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Exam analysis, board exam readiness, Batch in a Box and the marks tracker. */
@RunWith(RobolectricTestRunner::class)
class ExamReportsMoreTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * Set inside start's setContent, so start must run before any test navigates with it.
     */
    private lateinit var nav: NavHostController

    private fun waitText(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG-TREE " + rule.onRoot().printToString())
        throw e
    }

    /**
     * Unlike pick in the marks-entry test, this one does not scroll to the field before clicking.
     */
    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performClick()
        waitText(option)
        rule.onAllNodesWithText(option, substring = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    private fun start() {
        // Keeps the remembered controller so tests can navigate to routes that have no drawer
        // entry.
        rule.setContent { nav = rememberNavController(); SollelorAppRoot(app, navController = nav) }
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun drawer(entry: String) {
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNode(hasText(entry) and hasClickAction()).performScrollTo().performClick()
    }

    @Test fun examAnalysisComparesWithThePreviousExam() {
        val seed = seedExams(app)
        runBlocking {
            val repo = app.examModuleRepository
            // A second, older exam to compare Term Exam 1 against.
            val older = repo.createExam("Class Test", "2026-06-20", 100.0, null, null, null, 33.0, 0.0)
            // The test relies on conductedAt 1000 making Class Test the exam held before Term Exam
            // 1.
            repo.updateExam(repo.getExam(older)!!.copy(conductedAt = 1_000))
            repo.saveMark(seed.students[0], older, seed.physicsId, 50.0, 100.0, false)
            repo.saveMark(seed.students[1], older, seed.physicsId, 40.0, 100.0, false)
            repo.saveMark(seed.students[0], seed.examId, seed.physicsId, 80.0, 100.0, false)
            // Asha goes from 50 to 80 (+30.0%) and Binu from 40 to 20 (−20.0%), the two changes
            // asserted below.
            repo.saveMark(seed.students[1], seed.examId, seed.physicsId, 20.0, 100.0, false)
        }
        start()
        // Navigation runs on the UI thread through the controller captured in start.
        rule.runOnUiThread { nav.navigate("exam_analysis") }
        waitText("Pick an exam, class and stream")
        pick("Exam", "Term Exam 1")
        pick("Class", "First Year")
        pick("Stream", "Science")
        waitText("2 / 2")
        // The cards are in a lazy list: bring each into view before looking.
        listOf("Improved Most  (vs Class Test)", "+30.0%", "-20.0%").forEach {
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithContentDescription("Share").performClick()
        val text = rule.nextShared(app).getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text names Asha as most improved.
        assertTrue(text, text.contains("Asha") && text.contains("IMPROVED MOST (vs Class Test)"))
    }

    @Test fun boardReadinessListsTheGapsOfSecondYear() {
        val seed = seedExams(app)
        runBlocking {
            // Class id 2 named Second Year is created before the students are moved into it.
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "Second Year"))
            val asha = app.studentRepository.getById(seed.students[0])!!
            // Asha gets form fill-up, barcode, registration and board roll numbers, and below
            // every document flag, so that she has no gap.
            app.studentRepository.updateStudent(asha.copy(classId = 2, formFillupDone = true, barcodeNumber = "B1",
                registrationNumber = "R1", boardRollNumber = "X1"))
            // Binu is moved with none of these set, so he is the one student with gaps.
            app.studentRepository.updateStudent(app.studentRepository.getById(seed.students[1])!!.copy(classId = 2))
            app.studentDocumentsRepository.save(StudentDocumentsEntity(studentId = asha.id, tenthCertificate = true,
                conductCertificate = true, migrationCertificate = true, slc = true, aadhaarCopy = true,
                casteCertificateCopy = true, residenceCertificateCopy = true, incomeCertificateCopy = true, bankPassbookCopy = true))
        }
        start()
        rule.runOnUiThread { nav.navigate("board_exam_readiness") }
        waitText("1 of 2 +2 Second Year students have at least one gap")
        rule.onNodeWithText("• Form fill-up pending").assertExists()
        // Toggling the first toggleable node is expected to bring up the Ready text.
        rule.onAllNodes(isToggleable())[0].performClick()
        waitText("Ready")
    }

    @Test fun batchBoxSummarisesAClass() {
        seedExams(app)
        start()
        drawer("Batch in a Box")
        waitText("Pick a class above.")
        pick("Class", "First Year")
        // Both seeded students are active boys.
        waitText("2 active · 2 boys, 0 girls")
        // No marks were saved, so none of the 2 students has marks for Term Exam 1.
        rule.onNodeWithText("Term Exam 1: marks for 0 of 2").assertExists()
        rule.onNodeWithText("2 with documents missing").assertExists()
        // Opening the roll section of 2 students is expected to show Asha as roll 1.
        rule.onNodeWithText("Roll (2)").performScrollTo().performClick()
        waitText("1  Asha")
    }

    @Test fun marksTrackerCountsEnteredMarksPerSubject() {
        val seed = seedExams(app)
        // A single physics mark for Asha.
        runBlocking { app.examModuleRepository.saveMark(seed.students[0], seed.examId, seed.physicsId, 50.0, 100.0, false) }
        start()
        drawer("Exams")
        rule.onNodeWithText("Marks tracker").performClick()
        waitText("Pick an exam.")
        pick("Exam", "Term Exam 1")
        waitText("2 of 2 still have marks to enter")
        // Physics has 1 of 2 marks entered, and another subject still has 0 of 2.
        rule.onNodeWithText("1 / 2").assertExists()
        rule.onNodeWithText("0 / 2").assertExists()
    }
}
