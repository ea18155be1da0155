/*
 * Exercises the staff screens through the real app root: the directory (add, deactivate,
 * experience certificate), daily attendance and its summary, and the letter screen. A plain check
 * of staffAttendanceSummary sits alongside them. Each UI test calls open, which seeds three staff
 * records (one inactive), signs in an admin, renders the app and picks a drawer entry. Sharing is
 * verified by idling the main looper until Robolectric records either a started activity or a
 * toast. The test then requires that no toast appeared and reads the intent nested under
 * EXTRA_INTENT. Every test runs on a 600x1600dp screen in native graphics mode.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1600dp")
class StaffScreensTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Call this once at the start of a UI test. It seeds and signs in before setContent, then
     * opens the drawer entry whose exact text is entry.
     */
    private fun open(entry: String) {
        runBlocking {
            // Only this record has a date of birth and a joining date, which the certificate and
            // letter tests need.
            app.staffRepository.save(StaffEntity(staffName = "Asha Rao", designation = "Lecturer", dob = "1980-02-03", dateOfJoining = "2015-06-01"))
            app.staffRepository.save(StaffEntity(staffName = "Bina Das", phone = "9876543210"))
            app.staffRepository.save(StaffEntity(staffName = "Old Timer", isActive = false))
            app.sessionManager.login(7, "Admin", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }

    /**
     * Exact text match with a 15-second limit. Throws when the limit passes.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun directoryAddsAndDeactivatesStaffAndMakesTheirCertificate() {
        open("Staff directory")
        waitFor("Bina Das")
        rule.onNodeWithContentDescription("Add staff").performClick()
        // Save stays disabled until the required name has text.
        rule.onNodeWithText("Save").assertIsNotEnabled()   // no name yet
        rule.onNodeWithText("Full name *").performTextInput("Chand Roy")
        rule.onNodeWithText("Save").performClick()
        waitFor("Chand Roy")

        // Indexes count from zero, so this clicks the second Edit button in screen order. Adding
        // or reordering cards changes which record is edited.
        rule.onAllNodesWithContentDescription("Edit")[1].performClick()   // Bina Das
        // onNode needs exactly one match, so the edit form must hold a single toggleable control.
        rule.onNode(isToggleable()).performScrollTo().performClick()   // "Currently working here"
        rule.onNodeWithText("Save").performClick()
        // Polls the repository instead of asserting at once, so the deactivation has time to be
        // stored before the checks below.
        rule.waitUntil(5_000) { runBlocking { app.staffRepository.observeAll().first() }.none { it.staffName == "Bina Das" && it.isActive } }
        val staff = runBlocking { app.staffRepository.observeAll().first() }
        // observeAll returns the three seeded records plus the new one, the inactive record
        // included, in this order.
        assertEquals(listOf("Asha Rao", "Bina Das", "Chand Roy", "Old Timer"), staff.map { it.staffName })
        assertFalse(staff.first { it.staffName == "Bina Das" }.isActive)

        // Asha has a date of birth, so her experience certificate is offered and shared as a PDF.
        rule.onNodeWithText("Experience certificate").performClick()
        // Work posted to the main looper does not run by itself here, so each poll idles it. The
        // wait ends when either an activity start or a toast is recorded, for up to 30 seconds.
        rule.waitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // nextStartedActivity removes the recorded start. The PDF send intent sits inside it under
        // EXTRA_INTENT, and the !! fails if none is there.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
    }

    @Test fun attendanceIsMarkedSavedAndSummarised() {
        open("Staff attendance")
        waitFor("Bina Das")
        assertEquals(0, rule.onAllNodes(hasText("Old Timer")).fetchSemanticsNodes().size)   // inactive staff are not called
        rule.onAllNodesWithText("Absent")[1].performClick()   // Bina
        rule.onNodeWithText("Save").performClick()
        waitFor("Attendance saved for ${staffAttendanceToday()}")
        // Marks are compared by name through an id-to-name map, so the test does not depend on the
        // ids the database assigned. Only the two active members have marks.
        val marks = runBlocking { app.staffAttendanceRepository.observeForDate(staffAttendanceToday()).first() }
        val names = runBlocking { app.staffRepository.observeAll().first() }.associate { it.id to it.staffName }
        assertEquals(mapOf("Asha Rao" to StaffAttendanceStatus.PRESENT, "Bina Das" to StaffAttendanceStatus.ABSENT),
            marks.associate { names[it.staffId] to it.status })

        rule.onNodeWithText("Summary").performClick()
        waitFor("Present 0 • Absent 1 • Leave 0 • 0% present")
        rule.onNodeWithText("Present 1 • Absent 0 • Leave 0 • 100% present").assertExists()
        // Tapping a name opens that member's own record. Its totals line omits the percent.
        rule.onNodeWithText("Bina Das").performClick()
        waitFor("Absent")
        rule.onNodeWithText("Present 0 • Absent 1 • Leave 0").assertExists()
    }

    @Test fun aLetterNeedsAStaffMemberThenIsShared() {
        open("Staff letters")
        // Making a letter before choosing a member must give a prompt instead of a PDF.
        rule.onNodeWithText("Make letter").performScrollTo().performClick()
        waitFor("Choose a member of staff first")
        rule.onNodeWithText("Staff member").performScrollTo().performClick()
        waitFor("Asha Rao")
        rule.onNodeWithText("Asha Rao").performClick()   // she has the joining date the letter states
        rule.onNodeWithText("Experience").performScrollTo().performClick()
        rule.onNodeWithText("Make letter").performScrollTo().performClick()
        // "Making…" shows while the PDF is built. The share is then awaited as in the directory
        // test.
        waitFor("Making…")
        rule.waitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
    }

    /**
     * A pure function check with no UI. Result rows follow the order of the staff list given.
     */
    @Test fun summaryCountsEachPersonsOwnMarks() {
        val a = StaffEntity(id = 1, staffName = "A")
        val b = StaffEntity(id = 2, staffName = "B")
        fun m(id: Long, d: String, s: StaffAttendanceStatus) = StaffAttendanceEntity(staffId = id, date = d, status = s)
        // The mark for staffId 9 matches nobody and is ignored.
        val rows = staffAttendanceSummary(
            listOf(a, b),
            listOf(m(1, "2025-01-01", StaffAttendanceStatus.PRESENT), m(1, "2025-01-02", StaffAttendanceStatus.LEAVE),
                m(1, "2025-01-03", StaffAttendanceStatus.PRESENT), m(9, "2025-01-01", StaffAttendanceStatus.ABSENT)),
        )
        assertEquals(listOf(2, 0), rows.map { it.present })
        assertEquals(listOf(1, 0), rows.map { it.leave })
        // A has 2 present out of 3 marks (2 present, 1 leave). 200 / 3 = 66, so the percent is
        // truncated, not rounded, and leave counts in the total.
        assertEquals(listOf(66, 0), rows.map { it.percent })   // nothing marked gives 0, not a division by zero
    }
}
