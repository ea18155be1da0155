/*
 * Tests a student's fee and attendance sections, reached from the student list. Each test seeds
 * students and their records through repositories or DAOs, and then the helper below opens the
 * first student's profile through the drawer. The fee test follows the balance across a refused
 * duplicate bill, a new payment, a receipt share and a deletion. The attendance test checks that
 * only this student's days feed the counts.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.OfficeLogic
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StudentFeesAndAttendanceTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /** Opens Ravi Kumar's profile from the student list. */
    private fun openRavi() {
        rule.startApp(app)
        rule.openFromDrawer("Students")
        rule.waitFor(hasText("Ravi Kumar"))
        rule.onNodeWithText("Ravi Kumar").performClick()
        // The header confirms that the profile, not the list, is showing.
        rule.waitFor(hasText("Admission no A1  •  Roll 1"))
    }

    @Test fun paymentsAreAddedRefusedWhenRepeatedReceiptedAndDeleted() {
        val ravi = seedStudents(app)[0]
        runBlocking {
            // A fee of 10000 with 0 as the second amount; after the 3000 payment the balance is
            // 7000.
            app.feeRepository.saveFee(ravi, 10000.0, 0.0)
            app.feeRepository.addPayment(ravi, "B1", "2026-07-01", 3000.0, "cash")
        }
        openRavi()
        rule.onNodeWithText("Fee Records").performScrollTo().performClick()
        rule.waitFor(hasText("Balance: ₹7000"))

        rule.onNodeWithText("Bill no").performTextInput("B1")
        rule.onNodeWithText("Amount").performTextInput("2000")
        rule.onNodeWithText("Add payment").performScrollTo().performClick()
        // A bill number already used for this student is refused, and the balance stays at 7000.
        rule.waitFor(hasText("Bill no B1 is already used for this student"))

        rule.onNodeWithText("Bill no").performTextInput("B2")
        rule.onNodeWithText("Amount").performTextInput("2000")
        rule.onNodeWithText("Add payment").performScrollTo().performClick()
        // 7000 − 2000 = 5000.
        rule.waitFor(hasText("Balance: ₹5000"))
        rule.screenshot("student-fees")

        rule.onNodeWithContentDescription("Receipt B2").performScrollTo().performClick()
        // The receipt goes out through a chooser.
        val shared = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, shared.action)

        rule.onNodeWithContentDescription("Delete B1").performScrollTo().performClick()
        // The Delete button of the confirmation dialog.
        rule.onNodeWithText("Delete").performClick()
        // Removing the 3000 payment gives 5000 + 3000 = 8000.
        rule.waitFor(hasText("Balance: ₹8000"))
        assertEquals(listOf("B2"), runBlocking { app.feeRepository.observePayments(ravi).first().map { it.billNo } })
    }

    @Test fun attendanceHistoryCountsOnlyThisStudentsDays() {
        val (ravi, sita) = seedStudents(app)
        // The last two days that are not Sundays: attendance % leaves Sundays out.
        val (before, today) = OfficeLogic.leaveDates(LocalDate.now().minusDays(6).toString(), LocalDate.now().toString(), emptySet()).takeLast(2)
        runBlocking {
            // One present and one absent day for the profile student, plus another student's
            // absence that must not count.
            app.database.attendanceDao().saveAll(listOf(
                AttendanceEntity(studentId = ravi, date = today, status = AttendanceStatus.PRESENT),
                AttendanceEntity(studentId = ravi, date = before, status = AttendanceStatus.ABSENT),
                AttendanceEntity(studentId = sita, date = today, status = AttendanceStatus.ABSENT),
            ))
        }
        openRavi()
        rule.onNodeWithText("Attendance Records").performScrollTo().performClick()
        // Only two days are counted; the other student's day is left out.
        rule.waitFor(hasText("Days marked: 2"))
        rule.onNodeWithText("Present: 1   Absent: 1").assertExists()
        // 1 present of 2 marked = 50.0%.
        rule.onNodeWithText("Attendance: 50.0%").assertExists()
        // The earlier date appears in its display form.
        rule.onNodeWithText(FlexibleDate.toDisplay(before)).assertExists()
        rule.screenshot("student-attendance")
    }
}
