/*
 * The sign-in and change-password screens in the app's own navigation graph (SollelorAppRoot over
 * the real SollelorApp), with the cloud stand-in serving the cloud: a right password leaves the
 * sign-in for the dashboard, blank and wrong input show their messages, and a temporary password
 * forces a change that refuses a weak password and makes the new one the password that signs in.
 */
package com.sollelor.juniorcollege.ui.screens.login

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.repository.CloudSignIn
import com.sollelor.juniorcollege.data.repository.LoginResult
import com.sollelor.juniorcollege.data.repository.PasswordHash
import com.sollelor.juniorcollege.stubs.CloudStandIn
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val cloud = CloudStandIn().start().pointAppHere()
    /**
     * Set inside setContent and read by waitFor conditions only after openWith has run.
     */
    private lateinit var nav: NavHostController

    @After fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    /** A login known to the cloud and stored on this phone, then the app opened at the sign-in. */
    private fun openWith(username: String, password: String, mustChange: Boolean = false) {
        cloud.addLogin(username, password)
        runBlocking {
            // The session store outlives a test in this process; start signed out.
            app.sessionManager.logout()
            // The same user is stored on the phone with a hashed password. mustChange sets the
            // flag that sends a sign-in to the change-password route.
            app.database.userDao().upsert(
                UserEntity(username = username, fullName = "Asha Rao", passwordHash = PasswordHash.hash(password), mustChangePassword = mustChange)
            )
        }
        rule.setContent {
            nav = rememberNavController()
            // Passing the controller in lets the tests read currentDestination.
            SollelorAppRoot(app, navController = nav)
        }
        // Typing is only safe once the login route is current, so this polls until it is.
        waitFor { nav.currentDestination?.route == "login" }
    }

    private fun signIn(username: String, password: String) {
        // performTextInput appends, which works here because openWith starts with empty fields.
        rule.onNodeWithText("Username").performTextInput(username)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    private fun waitFor(condition: () -> Boolean) {
        // 300 tries, each with a 50 ms sleep, allow about 15 seconds plus idle waits before
        // failing.
        repeat(300) {
            // Lets compose settle and run pending recompositions before the condition is read.
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        // Reached only when the condition never held.
        fail("Timed out")
    }

    /**
     * onAllNodes with fetchSemanticsNodes returns an empty list instead of throwing, so it works
     * as a plain boolean inside waitFor.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Taps Sign in and waits until the button is back (the check has answered). */
    private fun tapSignIn() {
        rule.onNodeWithText("Sign in").performClick()
        waitFor { shows("Sign in") }
    }

    @Test fun theRightPasswordOpensTheDashboard() {
        openWith("asha", "river2024")
        signIn("asha", "river2024")
        waitFor { nav.currentDestination?.route == "dashboard" }
        // The session name comes from the stored fullName, not from the username typed.
        assertEquals("Asha Rao", runBlocking { app.sessionManager.loggedInUserName.first() })
        // The sign-in is gone from the back stack.
        assertEquals(null, nav.previousBackStackEntry)
    }

    @Test fun blankAndWrongPasswordsShowTheirMessages() {
        openWith("asha", "river2024")
        rule.onNodeWithText("Username").performTextInput("asha")
        rule.onNodeWithText("Sign in").performClick()
        // Only the username is filled in, so the blank-input message shows.
        waitFor { shows("Please enter both username and password") }
        rule.onNodeWithText("Password").performTextInput("wrong1")
        // Three taps count three wrong tries. The message then says 2 are left, so the lock comes
        // on the fifth.
        repeat(3) { tapSignIn() }
        assertTrue(shows("Invalid username or password (2 tries left before a 15-minute lock)"))
        // A wrong password never leaves the sign-in route.
        assertEquals("login", nav.currentDestination?.route)
    }

    @Test fun aTemporaryPasswordMustBeChangedToOneTheRulesAccept() {
        openWith("asha", "temp2024", mustChange = true)
        signIn("asha", "temp2024")
        // currentDestination.route reports the route template with its forced placeholder, not the
        // filled-in value.
        waitFor { nav.currentDestination?.route == "change_password?forced={forced}" }
        rule.onNodeWithText("Current password").performTextInput("temp2024")
        // short1 has 6 characters, under the 8 the rules ask for.
        rule.onNodeWithText("New password").performTextInput("short1")
        rule.onNodeWithText("Confirm new password").performTextInput("short1")
        // Requiring a click action picks the button rather than any other node with the same text.
        val change = hasText("Change password") and hasClickAction()
        rule.onNode(change).performClick()
        waitFor { shows("Use at least 8 characters") }

        // performTextReplacement overwrites rather than appends. short177 has 8 characters, and
        // the confirmation differs by its last digit.
        rule.onNodeWithText("New password").performTextReplacement("short177")
        rule.onNodeWithText("Confirm new password").performTextReplacement("short178")
        rule.onNode(change).performClick()
        waitFor { shows("The new passwords don't match") }

        rule.onNodeWithText("Confirm new password").performTextReplacement("short177")
        rule.onNode(change).performClick()
        // Once the change is accepted, the app goes on to the dashboard.
        waitFor { nav.currentDestination?.route == "dashboard" }
        runBlocking {
            // The cloud now accepts only the new password.
            assertTrue(app.authRepository.cloudSignIn("asha", "short177") is CloudSignIn.Ok)
            assertTrue(app.authRepository.cloudSignIn("asha", "temp2024") is CloudSignIn.WrongPassword)
            val local = app.authRepository.login("asha", "short177")
            assertTrue(local is LoginResult.Success)
            // The local record also takes the new password and has its must-change flag cleared.
            assertFalse((local as LoginResult.Success).user.mustChangePassword)
        }
    }
}
