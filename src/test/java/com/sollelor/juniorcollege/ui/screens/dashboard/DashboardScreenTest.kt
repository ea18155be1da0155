/*
 * Checks that the dashboard counts today's attendance per batch and in total. It seeds two
 * batches, four students with one mark each for today, and copies of those marks dated yesterday.
 * DashboardScreen is hosted alone in a one-route NavHost, without the full app root. The app
 * database is closed after the test.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @After fun close() = app.database.close()

    @Test fun showsTodaysAttendanceCountsForTwoClasses() {
        val today = LocalDate.now().toString()
        runBlocking {
            app.database.masterDao().upsertBatch(BatchEntity(1, "XI Science"))
            app.database.masterDao().upsertBatch(BatchEntity(2, "XII Commerce"))
            // The marks are indexed 0 to 3. Batch 1 gets present, present, absent, which gives 2
            // of 3; batch 2 gets one present, which gives 1 of 1. Totals are 3 present, 1 absent,
            // 4 marked.
            val marks = listOf(1L to true, 1L to true, 1L to false, 2L to true).mapIndexed { i, (batch, present) ->
                val id = app.studentRepository.addStudent(StudentEntity(admissionNo = "A$i", studentName = "S$i", batchId = batch))
                AttendanceEntity(studentId = id, date = today, batchId = batch,
                    status = if (present) AttendanceStatus.PRESENT else AttendanceStatus.ABSENT)
            }
            // Yesterday's marks stay out of today's counts.
            app.database.attendanceDao().saveAll(marks + marks.map { it.copy(date = LocalDate.now().minusDays(1).toString()) })
        }
        // A single dashboard route gives DashboardScreen a real NavController without going
        // through login or the drawer.
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "dashboard") {
                composable("dashboard") { DashboardScreen(nav, "Asha Rao", onLogout = {}) }
            }
        }
        // The per-batch lines load from the database asynchronously, so the test waits for them
        // rather than asserting at once.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("XI Science: 2 / 3 present").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("XII Commerce: 1 / 1 present").assertExists()
        // The day's totals come from their own query and may arrive a little later.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Present 3  •  Absent 1  •  Marked 4").fetchSemanticsNodes().isNotEmpty() }
        // 3 present out of 4 marked is 75.0% at one decimal.
        rule.onNodeWithText("75.0% present").assertExists()
    }
}
