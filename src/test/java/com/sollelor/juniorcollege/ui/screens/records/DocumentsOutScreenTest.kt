/*
 * Covers the Documents out register and the DocumentsOut rules. The UI test seeds two students,
 * one with a WhatsApp number, and an overdue Migration loan for the other. It then records a new
 * loan, sends a reminder, narrows the list by search and marks the old loan returned, checking
 * documentLoanDao after the changes. The second test calls DocumentsOut.state, dueValid and
 * alreadyOut with fixed dates.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.scrollListTo
import com.sollelor.juniorcollege.ui.waitForText
import com.sollelor.juniorcollege.util.DocumentsOut
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentsOutScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()


    @Test fun lendRemindSearchAndMarkReturned() {
        val (ravi, sita) = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            val ravi = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Ravi Kumar", whatsappNo = "9876543210"))
            val sita = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Sita Devi"))
            // Dates in 2020 put the expected return far in the past, so this loan always counts as
            // overdue and the screen opens with "1 out (1 overdue)".
            app.database.documentLoanDao().upsert(DocumentLoanEntity(studentId = sita, document = "Migration",
                takenDate = "2020-01-02", expectedReturn = "2020-02-01", takenBy = "Self"))
            ravi to sita
        }
        rule.openFromDrawer(app, "Documents out")
        rule.waitForText("1 out (1 overdue)")
        rule.onNodeWithText("OVERDUE").assertExists()

        // Saving with no student picked is refused.
        rule.onNodeWithText("Record").performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Pick the student").assertExists()
        // Typing filters the student picker. Each suggestion shows roll number, name and admission
        // number.
        rule.onNodeWithText("Find the student *").performTextInput("Ravi")
        rule.onNodeWithText("1 · Ravi Kumar · A1").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("2 out (1 overdue)")
        val loan = runBlocking { app.database.documentLoanDao().observeForStudent(ravi).first().single() }
        // No document was chosen in the form, so the saved loan is expected to carry Tenth
        // Certificate.
        assertEquals("Tenth Certificate", loan.document)

        // The WhatsApp reminder names the student and the document.
        rule.scrollListTo("Ravi Kumar · 1 · A1")
        rule.onNodeWithText("WhatsApp").performClick()
        val sent = shadowOf(app).nextStartedActivity
        // The stored ten-digit number is sent with 91 in front, so 9876543210 becomes
        // 919876543210.
        assertTrue(sent.dataString!!.startsWith("whatsapp://send?phone=919876543210"))
        assertTrue(sent.data!!.getQueryParameter("text")!!.contains("Ravi Kumar took the original Tenth Certificate"))

        // Search narrows the list to Sita's loan, which is then marked returned.
        rule.scrollListTo(null)
        rule.onNodeWithText("Search — student, document, purpose").performTextInput("sita")
        // The test waits until the new Tenth Certificate row has dropped out, so only the searched
        // student's loan remains.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Tenth Certificate").fetchSemanticsNodes().isEmpty() }
        // onLast takes the bottom Returned button once the filter has left the second student's
        // loan.
        rule.onAllNodesWithText("Returned").onLast().performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        rule.scrollListTo(null)
        rule.waitForText("1 out (0 overdue)")
        val back = runBlocking { app.database.documentLoanDao().observeForStudent(sita).first().single() }
        // returnedTo takes the logged-in user's name, and the save fills in returnedDate.
        assertEquals("Asha Rao", back.returnedTo)
        assertTrue(back.returnedDate.isNotBlank())
    }

    @Test fun loanStatesAndChecks() {
        val out = DocumentLoanEntity(studentId = 1, document = "CLC", takenDate = "2025-01-01", expectedReturn = "2025-02-01")
        // A loan counts as OUT up to and including its expected return date, 2025-02-01, and as
        // OVERDUE from 2025-02-02.
        assertEquals(DocumentsOut.State.OUT, DocumentsOut.state(out, "2025-02-01"))
        assertEquals(DocumentsOut.State.OVERDUE, DocumentsOut.state(out, "2025-02-02"))
        // Once a return date is set, the loan is RETURNED whatever the due date and today's date.
        assertEquals(DocumentsOut.State.RETURNED, DocumentsOut.state(out.copy(returnedDate = "2025-03-01"), "2025-04-01"))
        // A blank due date is accepted. A due date before the taken date, 2025-01-01, is refused.
        assertTrue(DocumentsOut.dueValid("", "2025-01-01"))
        assertTrue(!DocumentsOut.dueValid("2024-12-31", "2025-01-01"))
        // alreadyOut compares document names without regard to case, so "clc" finds the open CLC
        // loan for student 1.
        assertNotNull(DocumentsOut.alreadyOut(listOf(out), 1, "clc", null))
        // Passing the loan's own uid excludes it, so editing a loan does not clash with itself.
        assertNull(DocumentsOut.alreadyOut(listOf(out), 1, "CLC", out.uid))
        // A loan that has a return date no longer blocks lending the same document again.
        assertNull(DocumentsOut.alreadyOut(listOf(out.copy(returnedDate = "2025-01-05")), 1, "CLC", null))
    }
}
