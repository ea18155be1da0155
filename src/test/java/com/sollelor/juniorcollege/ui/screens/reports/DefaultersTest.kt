/*
 * Robolectric Compose tests for the attendance and fees defaulters screens. The attendance test
 * seeds four days for two students and opens the screen by route. It then checks the default 75%
 * list, that a threshold outside 1..100 is refused, and the reminder text sent through a share
 * intent. The fees test saves fee amounts and payments, opens the fees screen from the drawer and
 * checks the copied clipboard text against the expected balance.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.OfficeLogic
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultersTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun attendanceDefaultersListsStudentsUnderTheThreshold() {
        seedClass(app)
        val ids = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        val day1 = LocalDate.now().withDayOfMonth(1)
        runBlocking {
            // The first four dates leaveDates gives for the month's first week. Asha is present on
            // all four, and Binu only on the first (d == 0), so Binu has 1 of 4 days, which is
            // 25%.
            app.attendanceRepository.saveAll(OfficeLogic.leaveDates(day1.toString(), day1.plusDays(6).toString(), emptySet()).take(4).flatMapIndexed { d, date ->
                listOf(
                    AttendanceEntity(studentId = ids[0], date = date, status = AttendanceStatus.PRESENT),
                    AttendanceEntity(studentId = ids[1], date = date, status = if (d == 0) AttendanceStatus.PRESENT else AttendanceStatus.ABSENT),
                )
            })
        }
        rule.openApp(app, route = "attendance_defaulters")
        // At the default 75% threshold only Binu, at 25%, is below it.
        rule.waitShown("1 student(s) below 75%")
        rule.onNodeWithText("Binu · #2").assertExists()
        rule.onNodeWithText("25%").assertExists()
        // A threshold out of 1..100 is refused and the list stays as it was.
        rule.onNodeWithText("Below % threshold").performTextReplacement("0")
        rule.onNodeWithText("1 student(s) below 75%").assertExists()
        // At 20%, Binu's 25% is no longer below the line, so the list empties.
        rule.onNodeWithText("Below % threshold").performTextReplacement("20")
        rule.waitShown("No students below 20% this month")
        // Back at 75%, Binu returns and his reminder button can be tapped.
        rule.onNodeWithText("Below % threshold").performTextReplacement("75")
        rule.waitShown("Binu · #2")
        rule.onNodeWithContentDescription("Remind Binu").performClick()
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The reminder shows both the percentage and the days behind it, 1 of 4.
        assertTrue(text, text.contains("25% (1/4 days)"))
    }

    @Test fun feesDefaultersGroupsBalancesAndCopiesTheList() {
        seedClass(app)
        val ids = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha", mobileNo1 = "9876543210"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        runBlocking {
            // Asha's expected balance is 20000 + 500 − 15000 = 5500, the figure asserted in the
            // copied list.
            app.feeRepository.saveFee(ids[0], 20000.0, 500.0)
            // Binu is charged 10000 and pays 10000 below, so his balance is zero and he must not
            // appear.
            app.feeRepository.saveFee(ids[1], 10000.0, 0.0)
            app.feeRepository.addPayment(ids[0], "B1", LocalDate.now().toString(), 15000.0, "Cash")
            app.feeRepository.addPayment(ids[1], "B2", LocalDate.now().toString(), 10000.0, "UPI")
        }
        rule.openApp(app, drawer = "Fees defaulters")
        // Only Asha owes money, so one student in one class.
        rule.waitShown("1 students • 1 classes")
        rule.onNodeWithText("Asha").assertExists()
        rule.onNodeWithContentDescription("Options").performClick()
        rule.onNodeWithText("Copy list to clipboard").performClick()
        // The copied text is read back from the system clipboard's first item.
        val clip = (app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("1  Asha  —  ₹5,500") && clip.contains("TOTAL OUTSTANDING: ₹5,500"))
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Binu")).fetchSemanticsNodes().isEmpty())
    }
}
