/*
 * Checks the lesson log screen as a logged-in staff user. The seed is two classes and one lesson
 * each for two teachers in different classes and subjects. The test narrows the list by teacher,
 * clears that filter, and logs a new lesson. The new lesson's teacher comes from the session, and
 * Save stays disabled until a period and a class are given. count() waits for the screen's "n
 * lesson(s)" summary, and each filter change is checked against it.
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
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.LessonLogEntity
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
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
class LessonLogScreenTest {
    private val rule = createComposeRule()
    /**
     * RegisterComponentActivity is the outer rule, so it runs around the compose rule.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Waits up to 15 s for the exact summary text for n lessons. It throws if that text never
     * appears.
     */
    private fun count(n: Int) = rule.waitUntil(15_000) { rule.onAllNodes(hasText("$n lesson(s)")).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aTeacherReadsTheLogByTeacherAndSubjectAndLogsALesson() {
        // The block returns meena's staff id, which is checked against the saved row at the end.
        val meena = runBlocking {
            // Explicit ids 1 and 2 let the test assert classId 1 after choosing class XI.
            app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
            val meena = app.database.staffDao().upsert(StaffEntity(staffName = "Meena Iyer", login = "meena"))
            val ravi = app.database.staffDao().upsert(StaffEntity(staffName = "Ravi Kumar"))
            app.officeRepository.saveLesson(LessonLogEntity(date = "2026-12-01", staffId = ravi, classId = 1, period = 2,
                subject = "Physics", topic = "Optics"), "Ravi Kumar")
            app.officeRepository.saveLesson(LessonLogEntity(date = "2026-12-02", staffId = meena, classId = 2, period = 1,
                subject = "Chemistry", topic = "Bonding"), "Meena Iyer")
            // The username equals the staff login given to meena, which links the session to that
            // staff row.
            val uid = app.database.userDao().upsert(UserEntity(username = "meena", fullName = "Meena Iyer"))
            app.sessionManager.login(uid, "Meena Iyer", "STAFF", null)
            meena
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Lesson log").performScrollTo().performClick()
        // Two lessons means the unfiltered log shows both seeded rows.
        count(2)

        // Opens the teacher filter and picks ravi, leaving only his single Physics lesson.
        rule.onNodeWithText("Teacher").performClick()
        rule.onNodeWithText("Ravi Kumar").performClick()
        count(1)
        rule.onNodeWithText("Physics: Optics").assertExists()
        // The filter now shows the chosen name, so clicking it reopens the menu, where "All
        // teachers" clears the filter.
        rule.onNodeWithText("Ravi Kumar").performClick()
        rule.onNodeWithText("All teachers").performClick()
        count(2)

        rule.onNodeWithText("+ Log lesson").performClick()
        // Waits until the dialog shows the logged-in teacher's name. Nothing in the test picks a
        // teacher, yet the saved row has meena's id.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Meena Iyer") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // The screen also has a Subject filter, so the match is scoped to the dialog field.
        rule.onNode(hasText("Subject") and hasAnyAncestor(isDialog())).performTextInput("Chemistry")
        rule.onNodeWithText("Topic taught").performTextInput("Acids and bases")
        // No period or class yet.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // The text "3" is stored as an integer period, which is compared to 3 after toLong.
        rule.onNodeWithText("Period").performTextInput("3")
        rule.onNode(hasText("Class") and hasAnyAncestor(isDialog())).performClick()
        // XI was seeded with id 1, which is the classId asserted below.
        rule.onNodeWithText("XI").performClick()
        rule.onNodeWithText("Save").performClick()
        // Three means the new lesson joined the unfiltered list.
        count(3)

        val row = runBlocking { app.officeRepository.observeLessons().first() }.first { it.topic == "Acids and bases" }
        assertEquals(listOf(meena, 1L, 3L, "Meena Iyer"), listOf(row.staffId, row.classId, row.period.toLong(), row.createdBy))
        // Excluding dialog ancestors selects the screen's Subject filter now that the dialog is
        // closed.
        rule.onNode(hasText("Subject") and !hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Chemistry").performClick()
        // Two Chemistry lessons remain visible: the seeded Bonding lesson and the new one.
        count(2)
    }
}
