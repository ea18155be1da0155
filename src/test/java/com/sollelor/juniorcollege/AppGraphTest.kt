package com.sollelor.juniorcollege

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.stubs.CloudStandIn
import com.sollelor.juniorcollege.ui.components.DrawerSections
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The whole graph as a user meets it: MainActivity opened from the launcher or a notification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppGraphTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val cloud = CloudStandIn().start().pointAppHere()

    @After fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shows(text) }
    private fun waitForMenu() = rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }

    /** The texts of the top bar: the nodes on screen in its first 64 dp (a closed drawer is off screen: clipped to no width). */
    private fun topBarTexts(): List<String> {
        val density = app.resources.displayMetrics.density
        return rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.bottom <= 64 * density + 1 && it.boundsInRoot.top >= 0 && it.boundsInRoot.width > 0 }
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    @Test fun signsInAndOpensEveryDrawerLineThenLogsOut() {
        // The session store outlives a test in this process.
        runBlocking { app.sessionManager.logout() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // A new phone, and a cloud with no logins: the first sign-in makes the administrator.
            waitFor("Sign in")
            rule.onNodeWithText("Username").performTextInput("asha")
            rule.onNodeWithText("Password").performTextInput("river2024")
            rule.onNodeWithText("Sign in").performClick()
            waitForMenu()

            val titles = DrawerSections.flatMap { it.entries }.drop(1).map { entry ->
                // Sub screens (no drawer) are left with Back; drawer lines open on top of the dashboard.
                while (rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isEmpty()) {
                    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    rule.waitForIdle()
                }
                rule.onNodeWithContentDescription("Open menu").performClick()
                rule.onNode(hasText(entry.label) and isSelectable()).performScrollTo().performClick()
                rule.waitForIdle()
                entry.label to topBarTexts()
            }
            // Each line's screen is titled as the line, save the class marks entry.
            titles.forEach { (label, texts) ->
                val title = if (label == "Marks entry") "Exam Entry (Class)" else label
                assertTrue("$label: $texts", texts.firstOrNull().equals(title, ignoreCase = true))
            }

            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForMenu()
            rule.onNodeWithContentDescription("Open menu").performClick()
            rule.onNodeWithText("Log out").performScrollTo().performClick()
            waitFor("Sign in")
            assertEquals(null, runBlocking { app.sessionManager.userId.first() })
        }
    }

    @Test fun aStaffMessageNotificationOpensStaffMessages() {
        runBlocking { app.sessionManager.login(7, "Asha Rao", "ADMIN", null) }
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_ROUTE, "staff_messages")
        ActivityScenario.launch<MainActivity>(intent).use {
            waitFor("Staff Messages")
        }
    }
}
