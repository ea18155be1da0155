/*
 * Checks the navigation drawer of AppScaffold. Which route entries it offers depends on
 * LocalIsAdmin and LocalModules, a tap opens the chosen route in the NavHost, and Log out calls
 * the logout lambda. show() provides both locals and builds a graph that starts on the dashboard
 * screen wrapped in AppScaffold, with plain text screens for the other routes. It then taps the
 * menu button, so every test starts with the drawer open.
 */
package com.sollelor.juniorcollege.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sollelor.juniorcollege.ui.components.AppScaffold
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppScaffoldTest {
    private val rule = createComposeRule()
    /**
     * RegisterComponentActivity is the outer rule, so its before() runs ahead of the compose
     * rule's activity launch.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)

    /**
     * Counts the calls of the logout lambda handed to AppScaffold.
     */
    private var logouts = 0

    private fun show(isAdmin: Boolean, modules: Set<String>) {
        rule.setContent {
            CompositionLocalProvider(LocalIsAdmin provides isAdmin, LocalModules provides modules) {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "dashboard") {
                    composable("dashboard") {
                        AppScaffold(nav, "Dashboard", "dashboard", "Asha Rao", { logouts++ }) { Text("Home body") }
                    }
                    composable("attendance_mark?date={date}") { Text("Attendance body") }
                    listOf("fee_collection", "user_management", "leave_requests").forEach { route -> composable(route) { Text(route) } }
                }
            }
        }
        rule.onNodeWithContentDescription("Open menu").performClick()
    }

    @Test fun drawerOffersOnlyTheRoutesOfTheUsersModulesAndOpensThem() {
        show(isAdmin = false, modules = setOf("attendance"))
        rule.onNodeWithText("Asha Rao").assertExists()
        rule.onNodeWithText("Fee collection").assertDoesNotExist()
        rule.onNodeWithText("Users").assertDoesNotExist()
        // Leave requests is offered even though this user's modules hold only attendance.
        rule.onNodeWithText("Leave requests").assertExists()
        // The drawer entry may sit below the visible part of the drawer, so it is scrolled into
        // view first; the tap opens the attendance_mark route with no date argument.
        rule.onNodeWithText("Attendance").performScrollTo().performClick()
        rule.onNodeWithText("Attendance body").assertExists()
    }

    @Test fun adminSeesEveryRouteAndLogsOut() {
        // An empty module set still shows an admin every route.
        show(isAdmin = true, modules = emptySet())
        rule.onNodeWithText("Fee collection").assertExists()
        rule.onNodeWithText("Users").assertExists()
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        assertEquals(1, logouts)
    }
}
