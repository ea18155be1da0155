/*
 * Drives the admin screens of the full app root against the app's own repositories: master
 * settings, users, subjects and the activity log. open() runs an optional seed, signs in an admin
 * session, composes SollelorAppRoot, waits up to 5 seconds for the menu button and opens the named
 * drawer entry. Seeding and login finish inside runBlocking before setContent, so the first screen
 * already sees them. Each test then waits for on-screen text with waitFor and reads the
 * repositories back with runBlocking to confirm what the screen wrote.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.local.entity.UserRole
import com.sollelor.juniorcollege.data.repository.PasswordHash
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    private fun open(entry: String, seed: suspend () -> Unit = {}) {
        runBlocking {
            seed()
            // Signs in user id 7 as ADMIN; the users test seeds a row with the same id, so the
            // screen treats that row as the signed-in user.
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }

    /**
     * hasText here matches the whole text of a node, so text that is only part of a longer label
     * does not end the wait.
     */
    private fun waitFor(text: String, ms: Long = 5_000) =
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun masterSettingsAddRefuseDuplicatesAndKeepClassesInUse() {
        open("Master settings") {
            app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", classId = 1))
        }
        rule.onNodeWithText("College name").performTextInput("Hill View College")
        rule.onNodeWithText("Save details").performClick()
        waitFor("College details saved")
        assertEquals("Hill View College", runBlocking { app.masterRepository.collegeDetails().first()?.name })

        // The class fields sit below the college details in a scrolling list, so the list is
        // scrolled to them first.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("New class"))
        rule.onNodeWithText("New class").performTextInput("xi")
        rule.onNodeWithText("Add class").performClick()
        // The duplicate check ignores case: "xi" is refused because "XI" already exists.
        waitFor("\"xi\" is already in Classes")
        // XI is refused because the seeded student is in class 1; XII has no students, so it is
        // deleted.
        rule.onNodeWithContentDescription("Delete XI").performClick()
        waitFor("XI is in use and can't be deleted")
        rule.onNodeWithContentDescription("Delete XII").performClick()
        waitFor("Deleted XII")
        assertEquals(listOf("XI"), runBlocking { app.masterRepository.classes().first().map { it.name } })
        rule.onNodeWithText("New class").performTextInput("XII Science")
        rule.onNodeWithText("Add class").performClick()
        waitFor("Added XII Science")
        assertEquals(listOf("XI", "XII Science"), runBlocking { app.masterRepository.classes().first().map { it.name } })
    }

    @Test fun usersAreAddedOnceAndDisabledButNotOneself() {
        open("Users") {
            app.officeRepository.upsertUser(UserEntity(id = 7, username = "asha", fullName = "Asha Rao", role = UserRole.ADMIN))
            app.officeRepository.upsertUser(UserEntity(id = 8, username = "bina", fullName = "Bina Das"))
        }
        waitFor("Bina Das")
        // Add user is matched through a clickable node that holds the text in the unmerged tree,
        // since the text node itself is not the clickable one.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText("Add user")), useUnmergedTree = true).performClick()
        rule.onNodeWithText("Full name").performTextInput("Chand Roy")
        rule.onNodeWithText("Username").performTextInput("bina")
        rule.onNodeWithText("Save").performClick()
        // A taken username leaves the form open, so the same field is cleared and filled again
        // below.
        waitFor("@bina is already taken")
        rule.onNodeWithText("Username").performTextClearance()
        rule.onNodeWithText("Username").performTextInput("chand")
        rule.onNodeWithText("Save").performClick()
        waitFor("Send the login")
        val chand = runBlocking { app.officeRepository.getUserByUsername("chand") }!!
        // A new user is saved with mustChangePassword set, and the summary on screen names the new
        // username.
        assertTrue(chand.mustChangePassword)
        assertTrue(rule.onAllNodes(hasText("Username: chand", substring = true)).fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithText("Done").performClick()

        // Disable buttons follow the list order; refusing self-disable leaves the signed-in
        // admin's account active, which is checked at the end.
        rule.onAllNodesWithText("Disable")[0].performClick()   // Asha, the signed-in user
        waitFor("You can't disable your own login")
        rule.onAllNodesWithText("Disable")[1].performClick()   // Bina
        waitFor("Disabled")
        assertFalse(runBlocking { app.officeRepository.getUserByUsername("bina") }!!.isActive)
        assertTrue(runBlocking { app.officeRepository.getUserByUsername("asha") }!!.isActive)
    }

    @Test fun aSubjectDeletedOnItsScreenIsLastSeenOnTheActivityLog() {
        open("Subjects") { app.examModuleRepository.addSubject("Geology", "SCIENCE", "ELECTIVE", 1) }
        waitFor("Geology")
        // The row's delete icon opens a confirmation; its Delete button is the last node with that
        // text.
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitFor("Subject \"Geology\" removed")
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Activity log").performScrollTo().performClick()
        // The deleted subject's log entry shows under Last seen, with its action followed by a
        // dash.
        waitFor("Last seen")
        rule.onNodeWithText("SUBJECT_DELETED —", substring = true).assertExists()
    }

    @Test fun activityLogListsAndSearchesEntries() {
        open("Activity log") {
            val dao = app.database.auditLogDao()
            dao.insert(AuditLogEntity(occurredAt = 1_000, entityType = "fees", action = "Payment saved", actor = "Asha", detail = "Receipt 12"))
            dao.insert(AuditLogEntity(occurredAt = 2_000, entityType = "staff", entityId = "9", action = "STAFF_DELETED", actor = "Asha", detail = "Old Timer"))
        }
        waitFor("Receipt 12")
        rule.onNodeWithText("Old Timer").assertExists()
        // The staff entry shows type, id and action on one line; the fees entry has no entityId.
        rule.onNodeWithText("staff 9 STAFF_DELETED", substring = true).assertExists()   // last seen
        rule.onNodeWithText("Search the log").performTextInput("receipt")
        // The search ignores case, since "receipt" finds "Receipt 12", and the count reads matches
        // of total.
        waitFor("1 of 2 entries")
        assertEquals(0, rule.onAllNodes(hasText("Old Timer")).fetchSemanticsNodes().size)
        // With text typed, the field is found by that text; once cleared, it is found by its label
        // again.
        rule.onNodeWithText("receipt").performTextClearance()
        rule.onNodeWithText("Search the log").performTextInput("zzz")
        waitFor("No entries match \"zzz\".")
    }
}
