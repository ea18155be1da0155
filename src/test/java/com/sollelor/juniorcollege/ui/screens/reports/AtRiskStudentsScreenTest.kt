/*
 * Robolectric Compose test of the at-risk list. It writes two students and four days of attendance
 * straight into the app's repositories, then opens the app and follows the dashboard's at-risk
 * count into the list. It checks that only the low-attendance student is listed. Finally it taps
 * the PDF export and reads the MIME type from the intent wrapped inside the started activity's
 * extras.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.OfficeLogic
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtRiskStudentsScreenTest {
    private val rule = createComposeRule()
    /**
     * RegisterComponentActivity is the outer rule, so its setup runs before the compose rule's and
     * its teardown runs after.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    /**
     * The application object whose repositories the test fills before any screen is opened.
     */
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun lowAttendanceIsListedFromTheDashboardAndShared() {
        seedClass(app)
        val ids = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        runBlocking {
            // The four latest dates are reversed, so d == 0 is the most recent one. Asha is
            // present on all four days, and Binu is present only on d == 0. That makes Binu 1 of 4
            // = 25%, the figure asserted below, while Asha stays at 100%.
            app.attendanceRepository.saveAll(OfficeLogic.leaveDates(LocalDate.now().minusDays(6).toString(), LocalDate.now().toString(), emptySet())
                .takeLast(4).reversed().flatMapIndexed { d, date ->
                listOf(
                    AttendanceEntity(studentId = ids[0], date = date, status = AttendanceStatus.PRESENT),
                    AttendanceEntity(studentId = ids[1], date = date, status = if (d == 0) AttendanceStatus.PRESENT else AttendanceStatus.ABSENT),
                )
            })
        }
        rule.openApp(app)
        // Waiting for the count text first keeps the click from running before the dashboard shows
        // it.
        rule.waitShown("1 student(s) at risk (attendance or marks)")
        rule.onNodeWithText("1 student(s) at risk (attendance or marks)").performScrollTo().performClick()
        rule.waitShown("Binu · Roll 2")
        rule.onNodeWithText("Attendance 25%").assertExists()
        // A substring match, so any row that mentions Asha, such as a name-and-roll line, would
        // also fail the check.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Asha", substring = true)).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithContentDescription("Export PDF").performClick()
        // nextStartedActivity is the next intent the app started. The PDF type is read from the
        // intent carried in its EXTRA_INTENT extra.
        assertEquals("application/pdf", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }
}
