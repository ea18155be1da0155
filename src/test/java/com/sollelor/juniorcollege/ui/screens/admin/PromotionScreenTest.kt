/*
 * Drives class promotion end to end under Robolectric. It seeds two classes, an admin session and
 * two students in the first class, then renders the app root and opens the promotion screen from
 * the navigation drawer. It picks the source and target classes, confirms, and reads each student
 * back to check that its class moved. Seeding runs in runBlocking before setContent, so the data
 * and the session exist before the first composition.
 */
package com.sollelor.juniorcollege.ui.screens.admin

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
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromotionScreenTest {
    private val rule = createComposeRule()
    /**
     * RuleChain makes RegisterComponentActivity the outer rule, so it is applied before the
     * compose rule starts and is torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun adminPromotesAClassFromTheDrawer() {
        val ids = runBlocking {
            app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            listOf("A1", "A2").map { app.studentRepository.addStudent(StudentEntity(admissionNo = it, classId = 1)) }
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        // waitUntil throws if the drawer button has not appeared within 5 seconds, so a slow start
        // fails here rather than on the click.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Promote / Rollover").performScrollTo().performClick()

        // Each picker is opened by clicking its label and then choosing the option by its exact
        // class name.
        rule.onNodeWithText("From class").performScrollTo().performClick()
        rule.onNodeWithText("XI").performClick()
        rule.onNodeWithText("To class").performScrollTo().performClick()
        rule.onNodeWithText("XII").performClick()
        // The button's count must read 2, the two students seeded in class 1, before it is
        // clicked. Waiting for that exact label avoids clicking while it shows another number.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Promote 2 student(s)")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Promote 2 student(s)").performScrollTo().performClick()
        // onNodeWithText matches whole text by default, so this finds only the confirm button
        // labelled exactly "Promote", not the "Promote 2 student(s)" button.
        rule.onNodeWithText("Promote").performClick()

        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Promoted 2 student(s)")).fetchSemanticsNodes().isNotEmpty() }
        // Both students must now have classId 2. The !! throws if either record is missing.
        assertEquals(listOf(2L, 2L), runBlocking { ids.map { app.studentRepository.getById(it)!!.classId } })
    }
}
