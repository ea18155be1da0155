/*
 * Checks the staff meetings screen as an administrator, using two meetings seeded through
 * staffCommsDao, one of them dated today. Save starts disabled, and it stays disabled with a
 * warning when the title repeats today's meeting in different case. A distinct title is then
 * saved. The new row is read back to check that it is dated today and attributed to the logged-in
 * name.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.StaffMeetingEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffMeetingsScreenTest {
    private val rule = createComposeRule()
    /**
     * RegisterComponentActivity is the outer rule, so it is set up before the compose rule and
     * torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun meetingsAreListedAndAddedButNotTwice() {
        // The first meeting is dated today so that it clashes with a new meeting, which keeps the
        // dialog's date.
        val today = LocalDate.now().toString()
        runBlocking {
            app.staffCommsDao.upsertMeeting(StaffMeetingEntity(date = today, title = "Exam planning", notes = "Duties for the half yearly."))
            // The second meeting has a fixed date, and its title differs, so it never takes part
            // in the duplicate check.
            app.staffCommsDao.upsertMeeting(StaffMeetingEntity(date = "2026-06-10", title = "Session start", notes = "Timetable."))
            app.sessionManager.login(1, "Asha Rao", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Staff meetings").performScrollTo().performClick()
        // Both seeded titles must list, and the notes check that follows shows that notes are
        // drawn on the cards as well.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Session start")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Duties for the half yearly.").assertExists()

        rule.onNodeWithText("+ Add meeting").performClick()
        // With an empty form, Save is disabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // Today's "Exam planning" is already recorded.
        rule.onNodeWithText("Title").performTextInput("exam planning")
        rule.onNodeWithText("This meeting is already recorded for that day.").assertExists()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // The field is cleared first, because performTextInput adds to existing text rather than
        // replacing it.
        rule.onNodeWithText("Title").performTextClearance()
        rule.onNodeWithText("Title").performTextInput("Sports day")
        rule.onNodeWithText("Notes").performTextInput("Teams and referees.")
        // Save is enabled once the title no longer clashes.
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Teams and referees.")).fetchSemanticsNodes().isNotEmpty() }

        val m = runBlocking { app.staffCommsDao.observeMeetings().first() }
        // Three rows means the duplicate attempt stored nothing and only the new meeting was
        // added.
        assertEquals(3, m.size)
        // The new meeting takes today's date without the test setting one, and createdBy is the
        // name given to login.
        assertEquals(listOf(today, "Asha Rao"), m.first { it.title == "Sports day" }.let { listOf(it.date, it.createdBy) })
    }
}
