/*
 * Tests the enquiries list through the app root. seedAndOpen stores three enquiries (one with
 * yesterday's follow-up, one enrolled, one contacted), signs in, opens the list from the drawer
 * and waits for its count line. The first test drives the quick filters, the search field and both
 * ways out of a card. The second adds an enquiry through the form, then enrols it as a student and
 * checks the stored mobile, note and migration note. Cards are reached by scrolling the one
 * container with a scroll-to-node action. waitFor prints every root's semantics tree before
 * rethrowing on timeout.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class EnquiriesScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * Computed when the test class is built, so the first enquiry's follow-up is always one day
     * overdue.
     */
    private val yesterday = LocalDate.now().minusDays(1).toString()

    private fun seedAndOpen(role: String = "ADMIN") {
        runBlocking {
            app.enquiryRepository.save(EnquiryEntity(studentName = "Ravi Kumar", mobile = "9000000001", followUpDate = yesterday, enquiryDate = "2026-03-01"))
            app.enquiryRepository.save(EnquiryEntity(studentName = "Sita Das", mobile = "9000000002", status = "ENROLLED", enquiryDate = "2026-03-02"))
            app.enquiryRepository.save(EnquiryEntity(studentName = "Mohan Lal", status = "CONTACTED", enquiryDate = "2026-03-03"))
            app.sessionManager.login(7, "Asha Rao", role, null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onAllNodesWithText("Enquiries").onFirst().performScrollTo().performClick()
        // The exact "3 enquiries" line shows that all seeded records are loaded before any test
        // step.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("3 enquiries")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Dialogs add extra roots, so every root is printed before the timeout is rethrown. The
     * failure is still reported.
     */
    private fun waitFor(text: String) = try { rule.waitUntil(20_000) { shown(text) } } catch (e: Throwable) {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(rule.onAllNodes(isRoot())[it].printToString()) }; throw e
    }
    /**
     * onNode needs exactly one match, so the screen must hold a single container with a
     * scroll-to-node action.
     */
    private fun list() = rule.onNode(hasScrollToNodeAction())

    @Test fun listFiltersAndSearchesEnquiries() {
        seedAndOpen()
        // Two in progress (the new and contacted records) and one enrolled. The text must match
        // exactly, double spaces included.
        rule.onNodeWithText("2 in progress  •  1 enrolled").assertExists()
        rule.onNodeWithText("Follow-up due (1)").performClick()
        // Scrolling composes the card first. Otherwise an off-screen card would not be in the tree
        // to check.
        list().performScrollToNode(hasText("Ravi Kumar"))
        assertTrue(!shown("Sita Das") && !shown("Mohan Lal"))
        rule.onNodeWithText("Follow-up overdue", substring = true).assertExists()

        // Only the enrolled record has no admission number yet.
        rule.onNodeWithText("Not migrated (1)").performClick()
        waitFor("Sita Das")
        assertTrue(!shown("Ravi Kumar"))

        rule.onNodeWithText("All (3)").performClick()
        // The lower-case query still finds the capitalised name, so the search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("mohan")
        waitFor("Mohan Lal")
        assertTrue(!shown("Ravi Kumar") && !shown("Sita Das"))
        // Replacement clears the previous query instead of appending to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("nobody")
        waitFor("No enquiries match the filters.")

        // Edit on a card opens that enquiry; a card opens its admission form.
        rule.onNode(hasSetTextAction()).performTextReplacement("ravi")
        waitFor("Ravi Kumar")
        list().performScrollToNode(hasText("Edit"))
        rule.onNodeWithText("Edit").performClick()
        waitFor("Edit enquiry")
        // Going back keeps the "ravi" query, so the same single card is shown again.
        rule.onNodeWithText("← Back").performClick()
        waitFor("Ravi Kumar")
        list().performScrollToNode(hasText("Edit"))
        // Tapping the name, not Edit, opens the admission form instead of the edit screen.
        rule.onNodeWithText("Ravi Kumar").performClick()
        waitFor("12th admission form")
    }

    // No wider than 320dp: on a wider screen ViewRootImpl measures the wrap-content enrol dialog first at
    // 320dp and then at its own width, so its text fields lay out anew on every pass the test rule forces.
    @Config(qualifiers = "w320dp-h1000dp")
    @Test fun addsAnEnquiryThenEnrolsAStudent() {
        runBlocking { app.studentRepository.addStudent(StudentEntity(admissionNo = "A-100", studentName = "Old")) }
        seedAndOpen()
        // The "New enquiry" text sits on a child node. The unmerged tree lets the match find the
        // clickable parent that contains it.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText("New enquiry")), useUnmergedTree = true).performClick()
        waitFor("Save")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Saving an empty form must show the name prompt rather than store a record.
        waitFor("Enter the student's name")
        rule.onNodeWithText("Student's name").performTextInput("Anil Sahu")
        rule.onNodeWithText("Mobile").performTextInput("98765 43210")
        rule.onNodeWithText("Add a note").performScrollTo().performTextInput("Asked about hostel")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        waitFor("4 enquiries")
        val anil = runBlocking { app.enquiryRepository.observeAll().first().single { it.studentName == "Anil Sahu" } }
        assertEquals("9876543210", anil.mobile)
        // The note is stored after the signed-in user's name and a colon.
        assertTrue(anil.notes.endsWith("Asha Rao: Asked about hostel"))

        // Enrol: a taken admission number is refused, a new one makes the student.
        list().performScrollToNode(hasText("Anil Sahu"))
        rule.onNodeWithText("Anil Sahu").assertExists()
        // Waits for composition to settle after the scroll, before the Edit buttons are collected.
        rule.runOnIdle { }
        // This takes the first Edit button on screen. The checks below look the record up by
        // admission number, not by name.
        rule.onAllNodesWithText("Edit").onFirst().performClick()
        waitFor("Enrol student")
        rule.onNodeWithText("Enrol student").performScrollTo().performClick()
        rule.onNodeWithText("Admission number").performTextInput("A-100")
        // Exact match, so this is the dialog's "Enrol" button and not "Enrol student".
        rule.onNodeWithText("Enrol").performClick()
        waitFor("Admission number A-100 already exists")
        rule.onNodeWithText("Admission number").performTextReplacement("A-101")
        rule.onNodeWithText("Enrol").performClick()
        // The list still counts 4, so enrolling keeps the enquiry rather than removing it.
        waitFor("4 enquiries")
        val student = runBlocking { app.studentRepository.isAdmissionNoTaken("A-101") }
        assertTrue(student)
        val enrolled = runBlocking { app.enquiryRepository.observeAll().first().single { it.admittedAdmissionNo == "A-101" } }
        assertEquals("ENROLLED", enrolled.status)
        assertTrue(enrolled.notes.contains("Migrated to students — admission no A-101"))
        // The notes must begin with the ten characters EnquiryRepository.today() returns.
        assertEquals(EnquiryRepository.today(), enrolled.notes.take(10))
    }
}
