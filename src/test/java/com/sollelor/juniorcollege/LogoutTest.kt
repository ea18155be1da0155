/*
 * Starts a session directly, opens the app root on the app_lock route the way a notification opens
 * a route, and logs out through the drawer. Then it checks three things: the navigation ends on
 * LOGIN_ROUTE, nothing is left under that route, and the stored user id is cleared.
 */
package com.sollelor.juniorcollege

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val rule = createComposeRule()
    /**
     * The chain makes RegisterComponentActivity the outer rule, so it is applied before the
     * compose rule starts its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun logOutEndsTheSessionAndLeavesOnlyTheSignIn() {
        // The session is stored before the content is set; the drawer later shows this name.
        runBlocking { app.sessionManager.login(7, "Asha Rao", "ADMIN", null) }
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            // Opened as a notification would open a route: on top of the dashboard.
            SollelorAppRoot(app, openRoute = "app_lock", navController = nav)
        }
        // The route is reached asynchronously, so the test waits up to 5 s before it opens the
        // menu.
        rule.waitUntil(5_000) { nav.currentDestination?.route == "app_lock" }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Asha Rao").assertExists()
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        // The sign-out resumes on the main looper, which waitForIdle runs.
        for (i in 1..50) { rule.waitForIdle(); if (nav.currentDestination?.route == LOGIN_ROUTE) break; Thread.sleep(100) }
        assertEquals(LOGIN_ROUTE, nav.currentDestination?.route)
        // The login entry is the only one left on the back stack, because the dashboard and
        // app_lock entries below it have been removed.
        assertNull(nav.previousBackStackEntry)
        assertEquals(null, runBlocking { app.sessionManager.userId.first() })
    }
}
