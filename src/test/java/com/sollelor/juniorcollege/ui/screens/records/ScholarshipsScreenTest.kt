/*
 * Tests the scholarships screen and the sync of scholarship rows. The UI test seeds two students,
 * only one with a WhatsApp number. It sends a reminder, has a second reminder refused, marks an
 * application and clears the session field, checking scholarshipDao along the way. The sync test
 * points the app at a CloudStandIn and checks that the scholarship row arrives linked to the
 * uploaded student.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ScholarshipEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.AdmissionSettingsRepository
import com.sollelor.juniorcollege.stubs.CloudStandIn
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.waitForText
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ScholarshipsScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * Only the sync test starts a CloudStandIn, so the field is nullable and tearDown acts only
     * when it is set.
     */
    private var cloud: CloudStandIn? = null

    @After fun tearDown() { cloud?.unpointApp(); cloud?.stop() }

    @Test fun remindsAParentAndMarksAnApplication() {
        // The default session is the one the screen opens on, and the one the reminder text names.
        val session = AdmissionSettingsRepository.defaultSession()
        val (ravi, sita) = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Ravi Kumar", whatsappNo = "9876543210")) to
                app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Sita Devi"))
        }
        rule.openFromDrawer(app, "Scholarships")

        rule.waitForText("0 of 2 applied · 0 sanctioned")
        // performScrollTo runs before the click, since a button outside the visible area cannot be
        // clicked.
        rule.onAllNodesWithText("Remind parent")[0].performScrollTo().performClick()
        // The reminder starts its activity directly rather than through a chooser, so the text is
        // read from the data URI's query.
        val sent = shadowOf(app).nextStartedActivity
        assertTrue(sent.data!!.getQueryParameter("text")!!.contains("Ravi Kumar's scholarship for the $session session"))
        // The send is recorded on the row with today's date, the user and a count, which reads 1×
        // after the first reminder.
        rule.waitForText("reminded ${FlexibleDate.todayDisplay()} by Asha Rao (1×)")
        // Sita's parent has no number: nothing is sent and nothing recorded.
        rule.onAllNodesWithText("Remind parent")[1].performScrollTo().performClick()
        assertEquals("No valid contact number", ShadowToast.getTextOfLatestToast())

        // [1] is the second student's Applied button. Marking works without a contact number.
        rule.onAllNodesWithText("Applied")[1].performScrollTo().performClick()
        rule.waitForText("1 of 2 applied · 0 sanctioned")
        // getAllForSync reads the rows once, without a flow. The second student's row has 0
        // reminders because the refused reminder recorded nothing.
        val rows = runBlocking { app.database.scholarshipDao().getAllForSync().associateBy { it.studentId } }
        assertEquals(1, rows[ravi]!!.reminders)
        assertEquals("APPLIED" to 0, rows[sita]!!.status to rows[sita]!!.reminders)

        rule.onNodeWithText("Session (e.g. 2025-26)").performTextClearance()
        // An empty session field shows a prompt instead of the list.
        rule.waitForText("Enter the session to see its applications.")
    }

    /**
     * Using runBlocking as the test body lets the suspend repository and DAO calls run directly.
     */
    @Test fun syncMovesScholarshipRowsToTheCloud() = runBlocking {
        cloud = CloudStandIn().start().pointAppHere()
        val id = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Ravi Kumar"))
        app.database.scholarshipDao().upsert(ScholarshipEntity(studentId = id, session = "2025-26", status = "APPLIED"))
        assertEquals(true, app.syncRepository.syncAll().success)
        val row = cloud!!.rows("scholarships").single()
        assertEquals("APPLIED" to "2025-26", row.getString("status") to row.getString("session"))
        // student_id on the uploaded scholarship row must equal the id column of the uploaded
        // student row, so the link between them holds in the cloud.
        assertEquals(cloud!!.rows("students").single().getString("id"), row.getString("student_id"))
    }
}
