/*
 * Runs two Robolectric Compose tests against the whole app root for the achievements screen. Each
 * test first calls seed(), which logs in an administrator and writes two students and one
 * achievement through the repositories. Only then does start() compose the UI, so the data is
 * already there when the screen first loads. start() also keeps the NavHostController, which lets
 * a test jump straight to a route. The assertions read the first emission of observeAchievements
 * to check what the UI saved.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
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
class AchievementsScreenTest {
    /**
     * The compose rule is kept in a plain field so RuleChain can wrap it.
     * RegisterComponentActivity is the outer rule, so its setup runs before the compose rule
     * starts and its teardown runs after the compose rule ends.
     */
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * This is assigned only inside start()'s setContent block. Reading it before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nav: NavHostController

    /**
     * Returns the generated ids of the two students as (asha, binu). Only binu gets an
     * achievement, so the filtered view in the second test begins empty. Logging in comes first,
     * and everything runs blocking, so the session and the rows exist before any UI is composed.
     */
    private fun seed(): Pair<Long, Long> = runBlocking {
        app.sessionManager.login(1, "Asha Rao", "ADMIN", null)
        val asha = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Asha Das"))
        val binu = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", studentName = "Binu Roy"))
        app.officeRepository.saveAchievement(AchievementEntity(studentId = binu, date = "2026-11-02", title = "Chess winner",
            category = "Academic", level = "District"), "Asha Rao")
        asha to binu
    }

    private fun start() {
        // Captures the remembered controller so a test can call navigate on it from outside the
        // composition.
        rule.setContent { nav = rememberNavController(); SollelorAppRoot(app, navController = nav) }
        // fetchSemanticsNodes returns an empty list rather than failing. This lets waitUntil poll
        // for up to 15 s until the app root shows its menu button, and time out with an exception
        // after that.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Matches substrings so that labels containing the text also count, such as the screen title
     * with a student's name appended.
     */
    private fun shown(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun adminAddsForAnyStudentAndDeletesFromTheDrawerList() {
        val (asha, _) = seed()
        start()
        rule.onNodeWithContentDescription("Open menu").performClick()
        // performScrollTo is needed because the drawer entry may lie below the visible part of the
        // menu.
        rule.onNodeWithText("Achievements").performScrollTo().performClick()
        shown("Chess winner")

        rule.onNodeWithText("+ Add achievement").performClick()
        // No student and no title yet: nothing to save.
        rule.onNode(hasText("Save") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        // The dialog's student picker opens a list, and picking asha from it sets the student.
        rule.onNodeWithText("Choose student").performClick()
        rule.onNodeWithText("Asha Das").performClick()
        // Restricting the match to a dialog ancestor picks the dialog's Title field. onNode fails
        // if more than one node matches.
        rule.onNode(hasText("Title") and hasAnyAncestor(isDialog())).performTextInput("100 m sprint, first")
        rule.onNodeWithText("Save").performClick()
        shown("100 m sprint, first")
        // The seeded row belongs to binu, so filtering on asha's id isolates the row just added
        // through the dialog.
        val added = runBlocking { app.officeRepository.observeAchievements().first() }.first { it.studentId == asha }
        // Category and level were never touched in the dialog, so "Sports" and "College" are the
        // values it saves when left unchanged. createdBy is the name passed to login in seed().
        assertEquals(listOf("100 m sprint, first", "Sports", "College", "Asha Rao"), listOf(added.title, added.category, added.level, added.createdBy))

        // Editing opens from the card; an administrator's Delete removes the row.
        rule.onNodeWithText("Chess winner").performClick()
        // The Delete button is scrolled into view before it is clicked.
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        // Uses an exact match and waits for it to be absent, because removal happens
        // asynchronously after the click.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Chess winner")).fetchSemanticsNodes().isEmpty() }
        // After the delete, only the row added for asha remains.
        assertEquals(listOf(asha), runBlocking { app.officeRepository.observeAchievements().first() }.map { it.studentId })
    }

    @Test fun oneStudentsAchievementsAreAddedForThatStudent() {
        val (asha, _) = seed()
        start()
        // The navigation is posted to the UI thread, and the studentId query argument narrows the
        // screen to one student.
        rule.runOnUiThread { nav.navigate("achievements?studentId=$asha") }
        shown("Achievements — Asha Das")
        // The empty-state text shows because only binu had an achievement when the screen opened.
        shown("No achievements recorded.")
        // The student picker is skipped here, yet the row is still saved with asha's id, because
        // the route argument supplies the student.
        rule.onNodeWithText("+ Add achievement").performClick()
        rule.onNode(hasText("Title") and hasAnyAncestor(isDialog())).performTextInput("Debate, second")
        rule.onNodeWithText("Save").performClick()
        shown("Debate, second")
        val row = runBlocking { app.officeRepository.observeAchievements().first() }.first { it.title == "Debate, second" }
        // Both ids are turned into strings before comparing. Category and level again take the
        // values the dialog saves when untouched.
        assertEquals(listOf(asha.toString(), "Sports", "College"), listOf(row.studentId.toString(), row.category, row.level))
        // Binu's row is not listed here, and the chip counts only Asha's rows.
        shown("Sports (1)")
        // Zero nodes even as a substring shows that binu's seeded row is filtered out of this
        // view.
        assertEquals(0, rule.onAllNodes(hasText("Chess winner", substring = true)).fetchSemanticsNodes().size)
    }
}
