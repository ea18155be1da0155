/*
 * Tests handing original documents back to passed-out students, and the Handover rules. Students
 * are seeded with document records and open loans, and the Documents handover screen is opened
 * from the drawer. The UI tests cover the bulk give, a single edit through the date picker, and
 * how giving closes loans, reading handoverDao and documentLoanDao after each save. The last test
 * calls Handover.state and Handover.withDocument on fixed rows.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.scrollListTo
import com.sollelor.juniorcollege.ui.waitForText
import com.sollelor.juniorcollege.util.Handover
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandoverScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun givesTheClcToTheLeaversTicked() {
        val (ravi, sita) = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            val ravi = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Ravi Kumar", status = StudentStatus.PASSED_OUT))
            val sita = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Sita Devi", status = StudentStatus.PASSED_OUT))
            // An active student is added so the test can show that the handover list leaves out
            // anyone who has not passed out.
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A3", rollNo = "3", studentName = "Mohan Das"))
            // This records the college as holding the first student's 10th certificate, which the
            // list shows as not given yet.
            app.studentDocumentsRepository.save(StudentDocumentsEntity(studentId = ravi, tenthCertificate = true))
            // This CLC loan has no return date, so the list shows it as with the student, taken
            // 02-01-2025, in day-month-year form.
            app.database.documentLoanDao().upsert(DocumentLoanEntity(studentId = sita, document = "CLC", takenDate = "2025-01-02", takenBy = "Self"))
            ravi to sita
        }
        rule.openFromDrawer(app, "Documents handover")

        rule.waitForText("Give a document to the 2 students listed below")
        rule.scrollListTo("10th certificate: Not given yet")
        rule.scrollListTo("With student — taken 02-01-2025")
        // The active student must not appear anywhere in the handover list.
        assertTrue(rule.onAllNodes(hasText("Mohan Das")).fetchSemanticsNodes().isEmpty())

        rule.scrollListTo("Give a document to the 2 students listed below")
        rule.onNodeWithText("Give a document to the 2 students listed below").performClick()
        // Ravi starts ticked, Sita (who still has the CLC) unticked; with Ravi unticked nobody is left.
        val boxes = rule.onAllNodes(isToggleable())
        boxes[0].performClick()
        rule.onNodeWithText("Give it").performClick()
        rule.onNodeWithText("Tick at least one student.").assertExists()
        // The box is re-ticked before giving, so exactly one student receives the CLC.
        boxes[0].performClick()
        rule.onNodeWithText("Give it").performClick()

        // The test waits until the error text has gone before reading rows from the database.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Tick at least one", substring = true)).fetchSemanticsNodes().isEmpty() }
        val today = LocalDate.now().toString()
        var rows = emptyMap<Long, HandoverEntity>()
        // The test polls up to 50 times with a 100 ms pause each time, because the save completes
        // after the click and the first reads may find no rows. Once rows appear, the remaining
        // passes do nothing.
        repeat(50) {
            if (rows.isEmpty()) {
                rule.waitForIdle(); Thread.sleep(100)
                rows = runBlocking { app.database.handoverDao().observeAll().first().associateBy { it.studentId } }
            }
        }
        // rows.toString() is the failure message, so any unexpected rows are printed. Only the
        // ticked student may have a handover row.
        assertEquals(rows.toString(), setOf(ravi), rows.keys)
        // The bulk give stores today's date as ISO text and Self as the collector.
        assertEquals(today to "Self", rows[ravi]!!.clcGivenDate to rows[ravi]!!.clcGivenTo)
        // Sita, who still holds the CLC, was left unticked: her loan stays open.
        assertTrue(runBlocking { app.database.documentLoanDao().observeForStudent(sita).first().single().isOpen })
    }

    @Test fun editKeepsTheTenthDateAndGivingTheMarkSheetClosesTheTenthLoan() {
        val (ravi, sita) = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            val ravi = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Ravi Kumar", status = StudentStatus.PASSED_OUT))
            val sita = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Sita Devi", status = StudentStatus.PASSED_OUT))
            app.studentDocumentsRepository.save(StudentDocumentsEntity(studentId = ravi, tenthCertificate = true))
            app.database.documentLoanDao().upsert(DocumentLoanEntity(studentId = sita, document = "Tenth Certificate", takenDate = "2025-01-02", takenBy = "Self"))
            ravi to sita
        }
        val today = LocalDate.now()
        // rows() takes a fresh snapshot on every call, so the waits below poll the database.
        fun rows() = runBlocking { app.database.handoverDao().observeAll().first().associateBy { it.studentId } }
        rule.openFromDrawer(app, "Documents handover")
        rule.waitForText("Ravi Kumar")
        // The college holds Ravi's 10th: the date entered for it is saved.
        rule.onAllNodesWithText("Edit")[0].performClick()
        rule.onAllNodesWithContentDescription("Pick Date given")[0].performClick()
        // The picker's day cells carry the full US-style date in their text. The match is a
        // substring match limited to clickable nodes, and the first match is clicked.
        rule.onAllNodes(hasText(today.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true) and hasClickAction())[0].performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { rows()[ravi] != null }
        // The picked date is saved as ISO text, with Self as the collector.
        assertEquals(today.toString() to "Self", rows()[ravi]!!.let { it.tenthGivenDate to it.tenthGivenTo })
        // Giving the mark sheet to both closes Sita's open 10th certificate loan, as the single save does.
        rule.scrollListTo("Give a document to the 2 students listed below")
        rule.onNodeWithText("Give a document to the 2 students listed below").performClick()
        // This switches the bulk give to the +2 mark sheet.
        rule.onNodeWithText("+2 mark sheet").performClick()
        rule.onNodeWithText("Give it").performClick()
        rule.waitUntil(10_000) { rows()[sita] != null }
        assertEquals(today.toString(), rows()[sita]!!.marksheetGivenDate)
        // The loan check is awaited separately, since the loan is closed only after the handover
        // row is written.
        rule.waitUntil(10_000) { runBlocking { !app.database.documentLoanDao().observeForStudent(sita).first().single().isOpen } }
    }

    @Test fun documentStates() {
        val leaver = StudentEntity(id = 5, studentName = "A", status = StudentStatus.PASSED_OUT)
        val current = leaver.copy(status = StudentStatus.ACTIVE)
        val loan = DocumentLoanEntity(studentId = 5, document = "Tenth Certificate", takenDate = "2025-01-01")
        val given = HandoverEntity(studentId = 5, clcGivenDate = "2025-05-01", clcGivenTo = "Father")
        // A passed-out student with a recorded CLC date is OK. The text shows that date as
        // day-month-year, together with the collector.
        assertEquals(Handover.Kind.OK, Handover.state(leaver, true, given, "clc", emptyList()).kind)
        assertEquals("Given 01-05-2025 to Father", Handover.state(leaver, true, given, "clc", emptyList()).text)
        // An open loan reads as WITH_STUDENT for a passed-out student but as OUT for a current
        // one.
        assertEquals(Handover.Kind.WITH_STUDENT, Handover.state(leaver, true, null, "tenth", listOf(loan)).kind)
        assertEquals(Handover.Kind.OUT, Handover.state(current, true, null, "tenth", listOf(loan)).kind)
        // With the flag false, the 10th is NA while the mark sheet is still PENDING for the same
        // student.
        assertEquals(Handover.Kind.NA, Handover.state(leaver, false, null, "tenth", emptyList()).kind)
        assertEquals(Handover.Kind.PENDING, Handover.state(leaver, false, null, "marksheet", emptyList()).kind)
        // A current student gets NA for the CLC.
        assertEquals(Handover.Kind.NA, Handover.state(current, true, null, "clc", emptyList()).kind)
        // A future date is refused; a document without a date keeps no collector.
        assertTrue(Handover.withDocument(given.copy(dlGivenDate = "2999-01-01"), true) is Handover.UpsertResult.Invalid)
        // The dl row has a collector but no date, so the collector is dropped and dlGivenTo comes
        // back empty.
        val ok = Handover.withDocument(given.copy(dlGivenTo = "Self"), true) as Handover.UpsertResult.Ok
        assertEquals("", ok.row.dlGivenTo)
    }
}
