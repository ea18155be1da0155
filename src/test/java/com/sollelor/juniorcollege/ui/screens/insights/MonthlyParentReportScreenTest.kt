/*
 * Tests the monthly parent report screen, which sums each student's attendance and latest exam
 * marks for one month and sends that summary to a parent. The test signs in an admin and seeds two
 * students, attendance rows in this month and the last, and one exam mark. It then opens the
 * screen from the drawer and checks each card's lines. Tapping Send starts an intent for the
 * student with a number and shows a toast for the one without. Finally it steps back a month to
 * show that the counts follow the chosen month.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.ExamMarkEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.waitForText
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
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
class MonthlyParentReportScreenTest {
    private val rule = createComposeRule()
    /**
     * The outer rule sets up before the compose rule launches its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun sendsEachParentTheMonthsAttendanceAndMarks() {
        val month = YearMonth.now()
        runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            // Only Ravi has a WhatsApp number, which decides how the two Send taps below turn out.
            val ravi = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Ravi Kumar", whatsappNo = "9876543210"))
            val sita = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Sita Devi"))
            app.database.attendanceDao().saveAll(listOf(
                AttendanceEntity(studentId = ravi, date = month.atDay(1).toString(), status = AttendanceStatus.PRESENT),
                AttendanceEntity(studentId = ravi, date = month.atDay(2).toString(), status = AttendanceStatus.ABSENT),
                AttendanceEntity(studentId = sita, date = month.atDay(1).toString(), status = AttendanceStatus.PRESENT),
                AttendanceEntity(studentId = ravi, date = month.minusMonths(1).atDay(3).toString(), status = AttendanceStatus.PRESENT),
            ))
            // addExam returns the new exam's id, used as examId for the mark.
            val exam = app.database.examModuleDao().addExam(ExamEntity(name = "Unit Test 1"))
            // 42 of 50 is 84%. Sita gets no marks, hence her "no marks yet" line.
            app.database.examModuleDao().upsertMark(ExamMarkEntity(studentId = ravi, examId = exam, subjectId = 1, marks = 42.0, maxMarks = 50.0))
        }
        rule.openFromDrawer(app, "Monthly parent report")

        // Ravi has one present day of two marked days this month: 1 / 2 = 50%. Sita has 1 of 1 =
        // 100%.
        rule.waitForText("Attendance: 1 of 2 days (50%)")
        rule.onNodeWithText("Attendance: 1 of 1 days (100%)").assertExists()
        rule.onNodeWithText("Latest exam: 42 of 50 (84%)").assertExists()
        rule.onNodeWithText("Latest exam: no marks yet").assertExists()

        rule.onAllNodesWithText("Send to parent")[0].performScrollTo().performClick()
        // The send starts an activity whose data URI carries the message in its text query
        // parameter. shadowOf(app) returns that intent.
        val text = shadowOf(app).nextStartedActivity.data!!.getQueryParameter("text")!!
        assertTrue(text.contains("Ravi Kumar (Roll 1) for ${monthLabel(month)}"))
        // The message names the student, roll and month label, then the two summary lines joined
        // by a newline, in card order.
        assertTrue(text.contains("Attendance: 1 of 2 days (50%)\nLatest exam: 42 of 50 (84%)"))
        // Sita's parent has no number.
        rule.onAllNodesWithText("Send to parent")[1].performScrollTo().performClick()
        // With no number, nothing is started and a toast explains why.
        assertEquals("No valid contact number", ShadowToast.getTextOfLatestToast())

        // One month back, Ravi has only his day-3 present (1 of 1, 100%) and Sita has no rows at
        // all.
        rule.onNodeWithText("‹ Previous").performClick()
        rule.waitForText("Attendance: not marked this month")
        rule.onNodeWithText("Attendance: 1 of 1 days (100%)").assertExists()
    }
}
