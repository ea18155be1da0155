/*
 * Tests the Help and About screens and the Important contacts screen, each reached from the drawer
 * by open, which signs in an admin and composes the app root. waitFor polls for up to 5 s for text
 * anywhere on screen. The guide and manual checks take their expected texts from GUIDE and MANUAL.
 * The contacts test stores a JSON list of contacts as an admission setting and checks the dial
 * intents and a toast.
 */
package com.sollelor.juniorcollege.ui.screens.help

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.AdmissionSettingEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpScreensTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    private fun open(label: String) {
        // Signing in before setContent lets the root compose with the session already in place.
        runBlocking { app.sessionManager.login(9, "Office Admin", "ADMIN", null) }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun helpLeadsToTheUserGuideAndTheManual() {
        open("Help & About")
        waitFor("Questions")
        rule.onNodeWithText("User guide").performClick()
        // getValue throws if the key is missing, so a renamed guide entry fails here.
        waitFor(GUIDE.getValue("timetable"))
        // The guide opens a screen it describes.
        rule.onNodeWithText(GUIDE.getValue("events")).performScrollTo().performClick()
        // "Add event" appearing shows that tapping the guide's events entry opened that screen.
        waitFor("Add event")
    }

    @Test fun manualFromHelp() {
        open("Help & About")
        rule.onNodeWithText("Manual").performClick()
        waitFor("Setting up")
        // The manual numbers its steps: "1. " followed by the first step of the first section.
        rule.onNodeWithText("1. " + MANUAL[0].second[0]).assertExists()
    }

    @Test fun importantContactsByCategoryAndCall() {
        runBlocking {
            // All contacts are stored as one setting row whose value is a JSON array. The fourth
            // entry has a blank name.
            app.database.settingsDao().putAdmissionSettings(listOf(AdmissionSettingEntity(
                "site:contacts",
                """[{"name":"Dr. Sen","category":"Office","role":"Principal","phone":"98765 43210, 0361-2200"},
                   {"name":"Police","category":"Emergency","phone":"100"},
                   {"name":"College office","category":"Landline","phone":"0883-2471111"},
                   {"name":"","category":"Office","phone":"12345"}]""",
            )))
        }
        open("Important contacts")
        // Two Office entries are stored, but the blank-named one is not counted, so the header
        // reads "Office (1)".
        waitFor("Office (1)")
        rule.onNodeWithText("Emergency (1)").assertExists()
        rule.onNodeWithText("Office (1)").performClick()
        rule.onNodeWithContentDescription("Call Dr. Sen").performClick()
        val dial = shadowOf(app).nextStartedActivity
        // "98765 43210, 0361-2200" dials only the first number, with its space removed:
        // tel:9876543210.
        assertEquals(Intent.ACTION_DIAL to "tel:9876543210", dial.action to dial.data.toString())
        // Short numbers and landlines reach the dialler as written; a short number has no WhatsApp.
        rule.onNodeWithText("Emergency (1)").performClick()
        rule.onNodeWithContentDescription("Call Police").performClick()
        assertEquals("tel:100", shadowOf(app).nextStartedActivity.dataString)
        rule.onNodeWithText("Landline (1)").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Call College office").performScrollTo().performClick()
        // "0883-2471111" reaches the dialler with its dash removed.
        assertEquals("tel:08832471111", shadowOf(app).nextStartedActivity.dataString)
        rule.onNodeWithContentDescription("WhatsApp Police").performClick()
        // "100" is not a valid mobile number, so WhatsApp is refused with a toast.
        assertEquals("No valid mobile number", ShadowToast.getTextOfLatestToast())
    }
}
