/*
 * Runs the staff messages screen end to end under Robolectric. Two messages are seeded through
 * messageRepo, a STAFF session is opened, and SollelorAppRoot is composed with the open route that
 * a staff message notification would carry. The test checks that both seeded messages are listed.
 * It checks that sending stays disabled until a body is typed. It then checks that the sent
 * message is stored in staffCommsDao with the session's name as sender.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffMessagesScreenTest {
    private val rule = createComposeRule()
    /**
     * RuleChain makes RegisterComponentActivity the outer rule, so it is applied before the
     * compose rule starts its host and is finished after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun theNotificationsRouteOpensTheMessagesWhereStaffReadAndSend() {
        runBlocking {
            app.messageRepo.send("Staff meeting", "In the library at 3 pm.", "Principal")
            // The empty title is seeded on purpose: the list is still expected to show a message
            // that has only a body.
            app.messageRepo.send("", "Registers are due on Friday.", "Office")
            app.sessionManager.login(4, "Meena Iyer", "STAFF", null)
        }
        // The staff message notification launches the app with open_route = staff_messages.
        rule.setContent { SollelorAppRoot(app, openRoute = "staff_messages", navController = rememberNavController()) }
        // The test waits rather than asserting at once, because the seeded rows reach the screen
        // only after the database flow emits.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("In the library at 3 pm.")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Registers are due on Friday.").assertExists()
        rule.onNodeWithText("Staff meeting").assertExists()

        // A title alone is no message.
        rule.onNodeWithText("Title").performTextInput("Sports day")
        rule.onNodeWithText("Send to all staff").assertIsNotEnabled()
        rule.onNodeWithText("Message").performTextInput("Report at 8 am on the ground.")
        rule.onNodeWithText("Send to all staff").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Report at 8 am on the ground.")).fetchSemanticsNodes().isNotEmpty() }

        // The test takes the first emission of the DAO flow and picks the new row by title.
        // pushStatus is expected to be empty right after sending.
        val sent = runBlocking { app.staffCommsDao.observeMessages().first() }.first { it.title == "Sports day" }
        assertEquals(listOf("Report at 8 am on the ground.", "Meena Iyer", ""), listOf(sent.body, sent.sentBy, sent.pushStatus))
        // A total of three means the send added exactly one row to the two seeded messages.
        assertEquals(3, runBlocking { app.staffCommsDao.observeMessages().first() }.size)
    }
}
