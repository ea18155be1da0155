/*
 * Shared set-up for the report tests. seedClass writes a class, a stream and a signed-in session,
 * and addStudents places students in them. openApp renders the app root and reaches a screen
 * through a drawer entry or a route, and waitShown polls for text or a content description.
 * seedClass must run before addStudents, because the class and stream id 1 used there are the ones
 * seedClass creates. Every helper blocks the test thread, either with runBlocking or by polling
 * the compose rule.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.clearFileProviderRoots
import kotlinx.coroutines.runBlocking

/** Class XI (id 1) with stream Science (id 1), and an admin signed in. */
fun seedClass(app: SollelorApp) = runBlocking {
    clearFileProviderRoots()
    app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
    // The stream is written with raw SQL; INSERT OR REPLACE overwrites a row with id 1 instead of
    // failing when one already exists.
    app.database.openHelper.writableDatabase.execSQL("INSERT OR REPLACE INTO streams (id, name, courseId) VALUES (?, ?, ?)", arrayOf<Any>(1L, "Science", 0L))
    app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
}

/** Adds active students of XI Science; returns their ids. */
fun addStudents(app: SollelorApp, vararg s: StudentEntity): List<Long> = runBlocking {
    // Each copy forces class 1, stream 1 and class name XI, whatever the given entity held; ids
    // return in argument order.
    s.map { app.studentRepository.addStudent(it.copy(classId = 1, streamId = 1, className = "XI")) }
}

/** Shows the app, then opens [route] (or a drawer entry labelled [drawer]). */
fun ComposeContentTestRule.openApp(app: SollelorApp, drawer: String? = null, route: String? = null): NavHostController {
    // Assigned inside setContent, which has run by the time the wait below returns.
    lateinit var nav: NavHostController
    setContent { nav = rememberNavController(); SollelorAppRoot(app, navController = nav) }
    // The menu button's content description is the sign that the app shell has rendered.
    waitShown("Open menu", description = true)
    if (drawer != null) {
        onNodeWithContentDescription("Open menu").performClick()
        // Several nodes may carry the drawer label, so the first clickable one is taken and
        // scrolled into view before the tap.
        onAllNodes(hasText(drawer) and hasClickAction()).onFirst().performScrollTo().performClick()
    }
    // runOnIdle navigates on the main thread once composition is idle.
    if (route != null) runOnIdle { nav.navigate(route) }
    // Lets the chosen screen compose before the caller looks for its nodes.
    waitForIdle()
    return nav
}

/** Waits until a node with this text (or content description) is shown. */
fun ComposeContentTestRule.waitShown(text: String, description: Boolean = false, substring: Boolean = false) =
    waitUntil(8_000) {
        // Searches the unmerged tree, so text inside a merged row is still found; the wait fails
        // after 8 seconds.
        onAllNodes(if (description) hasContentDescription(text) else hasText(text, substring = substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }
