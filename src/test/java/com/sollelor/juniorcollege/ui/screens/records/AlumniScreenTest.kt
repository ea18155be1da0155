/*
 * Tests the alumni list and two RecordsLogic helpers. The UI test seeds two passed-out students
 * and gives one of them a board result and an alumni row with a next course and college. It then
 * opens Alumni from the drawer and checks the summary lines and the WhatsApp refusal for a student
 * with no number. It also adds the second student's next step through the form and checks the
 * empty search state. The second test calls RecordsLogic directly with fixed inputs.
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
import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.scrollListTo
import com.sollelor.juniorcollege.ui.waitForText
import com.sollelor.juniorcollege.util.RecordsLogic
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlumniScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun notesWhereAPassedOutStudentWent() {
        // The seeding block returns only the second student's id; the first student's id is needed
        // only while seeding.
        val sita = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            val ravi = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Ravi Kumar", status = StudentStatus.PASSED_OUT))
            val sita = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", studentName = "Sita Devi", status = StudentStatus.PASSED_OUT))
            // 450 of 600 marks is what the list later shows as 75%, alongside the exam year 2025
            // and the PASS result.
            app.boardResultRepository.upsert(BoardResultEntity(studentId = ravi, examYear = "2025", totalMarks = 450.0, maxMarks = 600.0, result = "PASS"))
            // AlumniEntity is built from the student id and copy fills in the next step, so only
            // one of the two students starts as noted.
            app.alumniRepository.save(AlumniEntity(ravi).copy(nextCourse = "BSc", nextInstitution = "City College"))
            sita
        }
        rule.openFromDrawer(app, "Alumni")

        rule.waitForText("passed 2025 · Pass · 75%")
        rule.onNodeWithText("2 passed out · 1 with next step noted").assertExists()
        // Sita left no number, so WhatsApp only says so.
        rule.scrollListTo("Where they went: not noted yet")
        // onLast takes the bottom WhatsApp button, which belongs to the row just scrolled to, the
        // one with no next step.
        rule.onAllNodesWithText("WhatsApp").onLast().performClick()
        assertEquals("No valid contact number", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("Where they went: not noted yet — tap to add").performScrollTo().performClick()
        rule.onNodeWithText("Next course").performTextInput("BCom")
        rule.onNodeWithText("Next institution").performTextInput("City College")
        rule.onNodeWithText("Save").performClick()
        rule.scrollListTo(null)
        rule.waitForText("2 passed out · 2 with next step noted")
        // Both students now name City College, so it appears with a count of 2.
        rule.onNodeWithText("Top colleges: City College (2)").assertExists()
        val saved = runBlocking { app.alumniRepository.observeAll().first().single { it.studentId == sita } }
        assertEquals("BCom" to "City College", saved.nextCourse to saved.nextInstitution)

        // A search that matches no name, course, college or city leaves the empty-list message.
        rule.onNodeWithText("Search — name, course, college, city").performTextInput("nowhere")
        rule.waitForText("No passed-out students here.")
    }

    @Test fun topCountsAndPassingYear() {
        // topCounts is expected to trim and ignore case, so " city college " joins "City College"
        // for a count of 2. The blank entry is dropped, and the higher count comes first.
        assertEquals(listOf("City College" to 2, "Arts" to 1),
            RecordsLogic.topCounts(listOf("City College", " city college ", "", "Arts")))
        // The session "2023-24" is expected to give the passing year "2025", and text that is not
        // a session gives an empty string.
        assertEquals("2025", RecordsLogic.passingYearFromSession("2023-24"))
        assertEquals("", RecordsLogic.passingYearFromSession("none"))
    }
}
