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
class AttendanceReportsTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val today = LocalDate.now().toString()

    private fun seedMarks(): List<Long> {
        seedClass(app)
        val ids = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        runBlocking {
            app.attendanceRepository.saveAll(listOf(
                AttendanceEntity(studentId = ids[0], date = today, status = AttendanceStatus.PRESENT, classId = 1, streamId = 1),
                AttendanceEntity(studentId = ids[1], date = today, status = AttendanceStatus.ABSENT, classId = 1, streamId = 1),
            ))
        }
        return ids
    }

    @Test fun dailyReportOpensTheDayListOfAbsentees() {
        seedMarks()
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Daily, monthly, defaulters", substring = true).performClick()
        rule.onNodeWithText("Daily Attendance Report").performScrollTo().performClick()
        rule.waitShown("XI Science")
        rule.onNodeWithText("Session to date: 50%").assertExists()
        rule.onNodeWithText("Absent 1").performClick()
        rule.waitShown("1 student(s) Absent on", substring = true)
        rule.onNodeWithText("Binu").assertExists()
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Asha")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun monthlyReportSharesCsv() {
        seedMarks()
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Daily, monthly, defaulters", substring = true).performClick()
        rule.onNodeWithText("Monthly Attendance Report").performScrollTo().performClick()
        rule.waitShown("All students: 1 / 2 days (50%)")
        rule.onNodeWithText("1  Asha").assertExists()
        rule.onNodeWithContentDescription("Share CSV").performClick()
        val csv = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = csv.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        val text = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(text, text.contains("2,Binu,XI,Science,0,1,0"))
    }

    @Test fun consecutiveAbsenteesMessageTheParent() {
        seedClass(app)
        val ids = addStudents(app,
            StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"),
            StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu", mobileNo1 = "9876543210"),
            StudentEntity(admissionNo = "A3", rollNo = "3", studentName = "Chitra", mobileNo1 = "9876500000"))
        runBlocking {
            app.attendanceRepository.saveAll((0L..3L).flatMap { d ->
                val date = LocalDate.now().minusDays(d).toString()
                listOf(
                    AttendanceEntity(studentId = ids[0], date = date, status = AttendanceStatus.ABSENT),
                    AttendanceEntity(studentId = ids[1], date = date, status = if (d == 3L) AttendanceStatus.PRESENT else AttendanceStatus.ABSENT),
                    AttendanceEntity(studentId = ids[2], date = date, status = if (d == 0L) AttendanceStatus.PRESENT else AttendanceStatus.ABSENT),
                )
            })
        }
        rule.openApp(app, route = "consecutive_absentees")
        rule.waitShown("2 student(s) absent 3+ school days running")
        rule.onNodeWithText("Asha · Roll 1").assertExists()
        rule.onNodeWithText("Binu · Roll 2").assertExists()
        // Asha's parents have no number: nothing opens.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Message"))[0].performClick()
        assertEquals("No valid contact number", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        rule.onAllNodes(androidx.compose.ui.test.hasText("Message"))[1].performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertTrue(sent.toString(), (sent.dataString ?: "").contains("9876543210"))
    }

    @Test fun reportsScreenCountsStudentsByGender() {
        seedClass(app)
        addStudents(app, StudentEntity(admissionNo = "A1", studentName = "Asha", gender = com.sollelor.juniorcollege.data.local.entity.Gender.FEMALE, isHosteller = true),
            StudentEntity(admissionNo = "A2", studentName = "Binu"), StudentEntity(admissionNo = "A3", studentName = "Chitra", gender = com.sollelor.juniorcollege.data.local.entity.Gender.FEMALE))
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Student list export (CSV / PDF) and statistics").performClick()
        rule.waitShown("3 of 3 active students")
        rule.onNodeWithText("Boys and girls by class").performScrollTo().assertExists()
        assertEquals(2, rule.onAllNodes(androidx.compose.ui.test.hasText("XI")).fetchSemanticsNodes().size)
        rule.onNodeWithText("Hostel by batch").performScrollTo().assertExists()
    }
}
