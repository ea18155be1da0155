/*
 * Tests the leave-request screen from two roles over the same seeded data. seed() adds two staff
 * and one pending request each: the first covers three days starting ten days ahead, and the
 * second covers a single day twenty days ahead. The admin test approves one request and rejects
 * the other. It then checks the stored statuses, the staff attendance marks written as LEAVE for
 * each day of the approved range, and the two messages posted. The staff test logs in as the first
 * staff member and applies for leave with the form's values. It checks that a second request
 * overlapping the first is blocked, then cancels the new request.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.local.entity.UserRole
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.OfficeLogic
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LeaveRequestsScreenTest {
    private val rule = createComposeRule()
    /**
     * RegisterComponentActivity wraps the compose rule, so it is set up first and torn down last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * Taken once when the test instance is built, so the seeded dates and the date checks in a
     * test share the same day.
     */
    private val today = LocalDate.now()

    /**
     * Composes the app root, waits up to 15 s for the menu button, then scrolls to the drawer
     * entry with the given label and opens it.
     */
    private fun openFromDrawer(label: String) {
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    /**
     * Returns (meena, ravi) staff ids. Only meena has a login, and her request's requestedBy
     * matches that login, which ties her request to her account. Both requests start in the
     * future, so neither overlaps a leave that starts today.
     */
    private fun seed(): Pair<Long, Long> = runBlocking {
        val meena = app.database.staffDao().upsert(StaffEntity(staffName = "Meena Iyer", login = "meena"))
        val ravi = app.database.staffDao().upsert(StaffEntity(staffName = "Ravi Kumar"))
        app.officeRepository.saveLeave(LeaveRequestEntity(staffId = meena, staffName = "Meena Iyer", fromDate = today.plusDays(10).toString(),
            toDate = today.plusDays(12).toString(), reason = "Wedding", requestedBy = "meena"))
        app.officeRepository.saveLeave(LeaveRequestEntity(staffId = ravi, staffName = "Ravi Kumar", fromDate = today.plusDays(20).toString(),
            toDate = today.plusDays(20).toString(), reason = "Travel"))
        meena to ravi
    }

    // Tall enough for both cards with their buttons.
    @Config(qualifiers = "w360dp-h1000dp")
    @Test fun adminApprovesOneRequestAndRejectsTheOther() {
        // The returned id is used later to pick out the approved person's attendance marks.
        val (meena, _) = seed()
        runBlocking {
            // This account's username equals the staff login, which links the staff row to a user
            // who can be told of the decision.
            app.database.userDao().upsert(UserEntity(username = "meena", fullName = "Meena Iyer"))
            // The login uses the enum's name, so the role string matches UserRole.ADMIN.
            app.sessionManager.login(1, "Asha Rao", UserRole.ADMIN.name, null)
        }
        openFromDrawer("Leave requests")
        // Two Approve buttons means both pending cards have rendered.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Approve")).fetchSemanticsNodes().size == 2 }
        // Latest start first: Ravi's request, then Meena's.
        rule.onAllNodesWithText("Approve")[1].performClick()
        // Once one request is approved, a single Approve remains, so the only Reject on screen
        // belongs to the other request.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Approve")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Reject").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Rejected by Asha Rao", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Keys the rows by staff name, which is unique in this seed.
        val leaves = runBlocking { app.officeRepository.observeLeaves().first() }.associateBy { it.staffName }
        assertEquals("APPROVED", leaves.getValue("Meena Iyer").status)
        assertEquals("REJECTED", leaves.getValue("Ravi Kumar").status)
        val l = leaves.getValue("Meena Iyer")
        // The expected days are computed by OfficeLogic.leaveDates over the approved range, with
        // an empty set as its third argument. The actual dates are sorted before comparing, so the
        // expected list must already be in date order.
        val days = OfficeLogic.leaveDates(l.fromDate, l.toDate, emptySet())
        val marks = runBlocking { app.database.staffAttendanceDao().observeRange(l.fromDate, l.toDate).first() }
        assertEquals(days, marks.filter { it.staffId == meena }.map { it.date }.sorted())
        // Every mark read in the range must have LEAVE status, not only the rows for meena.
        assertTrue(marks.all { it.status == StaffAttendanceStatus.LEAVE })
        // The announcement is set for the first day and Meena is told of the decision.
        val messages = runBlocking { app.staffCommsDao.observeMessages().first() }.map { it.title }
        assertTrue(messages.containsAll(listOf("On leave: Meena Iyer", "Leave approved")))
    }

    /**
     * This test's account is a STAFF user linked to the first seeded staff member through the
     * username.
     */
    @Test fun staffAppliesForThemselvesCannotOverlapAndCancelsTheirOwn() {
        seed()
        runBlocking {
            val uid = app.database.userDao().upsert(UserEntity(username = "meena", fullName = "Meena Iyer"))
            // The id returned by upsert is used as the session's user id, with the STAFF role
            // name.
            app.sessionManager.login(uid, "Meena Iyer", UserRole.STAFF.name, null)
        }
        openFromDrawer("Leave requests")
        rule.onNodeWithText("+ Apply leave").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Meena Iyer")).fetchSemanticsNodes().isNotEmpty() }
        // The form is submitted as it stands. The later lookup by fromDate shows that the new
        // leave starts today.
        rule.onNodeWithText("Apply").performClick()
        // Three rows means the two seeded requests plus the one just applied for.
        rule.waitUntil(15_000) { runBlocking { app.officeRepository.observeLeaves().first().size == 3 } }

        // A second leave for the same day overlaps the first and cannot be applied for.
        rule.onNodeWithText("+ Apply leave").performClick()
        // The reopened form carries the same dates, so it overlaps the leave just saved, and the
        // warning appears.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Overlaps a leave", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Apply").assertIsNotEnabled()
        // Scoped to the dialog, because the pending cards also show Cancel buttons.
        rule.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()

        val mine = runBlocking { app.officeRepository.observeLeaves().first() }.first { it.fromDate == today.toString() }
        assertEquals("Meena Iyer", mine.staffName)
        // Both of Meena's pending requests offer Cancel; the first listed is the later one.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Cancel")).fetchSemanticsNodes().size == 2 }
        // Index 1 is the request starting today, because the later one is listed first.
        rule.onAllNodesWithText("Cancel")[1].performClick()
        rule.waitUntil(15_000) { runBlocking { app.officeRepository.observeLeaves().first().any { it.status == "CANCELLED" } } }
        // Only the request starting today changes status, so the seeded future request stays
        // pending.
        assertEquals("CANCELLED", runBlocking { app.officeRepository.observeLeaves().first() }.first { it.fromDate == today.toString() }.status)
    }
}
