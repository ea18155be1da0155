/*
 * Drives the attendance screen end to end: it seeds a class and two students, opens the screen
 * from the drawer, picks class XI and stream Science, marks the whole class present and then Binu
 * absent, and saves. It then checks both the local repository and the rows the cloud object
 * received. The compose rule runs inside RegisterComponentActivity. The cloud object is started
 * and pointed at the app when the test instance is built, and it is unpointed and stopped after
 * each test.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.stubs.CloudStandIn
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.reports.addStudents
import com.sollelor.juniorcollege.ui.screens.reports.openApp
import com.sollelor.juniorcollege.ui.screens.reports.seedClass
import com.sollelor.juniorcollege.ui.screens.reports.waitShown
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceScreenTest {
    private val rule = createComposeRule()
    /**
     * outerRule makes RegisterComponentActivity wrap the compose rule, so it starts before the
     * compose rule and finishes after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own started
     * cloud. tearDown undoes the two setup calls in reverse order.
     */
    private val cloud = CloudStandIn().start().pointAppHere()

    @After fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    @Test fun marksAClassSavesAndUploads() {
        seedClass(app)
        // addStudents hands back one id per entity, in the order given. The destructured asha and
        // binu are the ids that key the expected map at the end.
        val (asha, binu) = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        rule.openApp(app, drawer = "Attendance")
        // waitShown blocks until the prompt appears, so the clicks that follow land on the loaded
        // screen and not on an empty one.
        rule.waitShown("Choose the class (and stream) to load the students")

        rule.onNodeWithText("Class").performClick()
        rule.onNodeWithText("XI").performClick()
        // A class without its stream loads nobody yet.
        rule.waitShown("Choose the stream to load the students — or no active student matches")
        rule.onNodeWithText("Stream").performClick()
        rule.onNodeWithText("Science").performClick()
        // On a Sunday the screen's note pushes Binu's row below the fold: scroll the list to it.
        rule.waitUntil(8_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // A lazy list composes only visible rows. Scrolling the first scrollable node until a
        // "Binu" node exists lets the sibling match on the Absent button below find his row.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Binu"))

        // All Present marks both students. The Absent button that shares a parent with Binu's name
        // then overrides only his row, so the tally reads one present and one absent.
        rule.onNodeWithText("All Present").performClick()
        rule.onNode(hasText("Absent") and hasAnySibling(hasText("Binu"))).performClick()
        rule.onNodeWithText("P 1 · A 1").assertExists()
        rule.onNodeWithText("Save Attendance").performClick()

        rule.waitShown("Saved and uploaded", substring = true)
        // Rows are fetched by today's ISO date string and turned into a studentId-to-status map.
        // associate keeps one entry per student, so this check covers statuses and the row count
        // is checked on the cloud side.
        val saved = runBlocking { app.attendanceRepository.getForDate(LocalDate.now().toString()) }.associate { it.studentId to it.status }
        assertEquals(mapOf(asha to AttendanceStatus.PRESENT, binu to AttendanceStatus.ABSENT), saved)
        // Two uploaded attendance rows, one for each marked student.
        assertEquals(2, cloud.rows("attendance").size)
        // The screen's own rule: a register dated on a Sunday shows the Sunday note before the saved one.
        rule.waitShown(if (LocalDate.now().dayOfWeek == DayOfWeek.SUNDAY) "is a Sunday" else "Already saved for", substring = true)
    }
}
