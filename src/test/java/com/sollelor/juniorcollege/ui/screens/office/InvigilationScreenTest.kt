/*
 * Drives the invigilation screen as an administrator, using data seeded straight into the DAOs and
 * the office repository. The seed is two exams, two rooms, two staff and one duty in today's
 * morning sitting. The test then adds a duty through the dialog, and checks that choosing a
 * teacher already on duty in that sitting shows a warning and disables Save. It then confirms that
 * the per-staff counts and the exam's duty list update. Finally, Share PDF must start a chooser
 * whose wrapped intent has type application/pdf.
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InvigilationScreenTest {
    /**
     * RegisterComponentActivity is the outer rule in the chain, so it is set up before the compose
     * rule and torn down after it.
     */
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun dutiesOfAnExamAreAddedCountedAndSharedButNoOneWatchesTwoRoomsAtOnce() {
        // The seeded duty is dated today. The duty entered later keeps the dialog's own date and
        // session, so the two clash in the same sitting.
        val today = LocalDate.now().toString()
        runBlocking {
            app.database.examModuleDao().upsertExam(ExamEntity(name = "Half Yearly"))
            app.database.examModuleDao().upsertExam(ExamEntity(name = "Annual"))
            app.database.examRoomDao().upsert(ExamRoomEntity(name = "Room 1", capacity = 30))
            app.database.examRoomDao().upsert(ExamRoomEntity(name = "Room 2", capacity = 30))
            // upsert returns the new staff id, and the seeded duty uses it so the duty is tied to
            // that staff row.
            val meena = app.database.staffDao().upsert(StaffEntity(staffName = "Meena Iyer"))
            app.database.staffDao().upsert(StaffEntity(staffName = "Ravi Kumar"))
            app.officeRepository.addDuty(InvigilationDutyEntity(examName = "Half Yearly", date = today, session = "Morning",
                roomName = "Room 1", staffId = meena, staffName = "Meena Iyer"))
            // The login happens after seeding and before setContent, so the first composition
            // already has an administrator session.
            app.sessionManager.login(1, "Asha Rao", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Invigilation").performScrollTo().performClick()
        // This exact label appears once the per-staff count has loaded from the seeded duty.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Meena Iyer: 1")).fetchSemanticsNodes().isNotEmpty() }
        // Opens the exam selector and chooses the exam that the seeded duty belongs to. The wait
        // that follows confirms its room is listed.
        rule.onNodeWithText("Exam").performClick()
        rule.onNodeWithText("Half Yearly").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Room 1", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("+ Add duty").performClick()
        // Both "Room" and "Invigilator" are also shown outside the dialog, so the matcher is
        // scoped to the dialog.
        rule.onNode(hasText("Room") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Room 2").performClick()
        rule.onNode(hasText("Invigilator") and hasAnyAncestor(isDialog())).performClick()
        // The name can match more than one node, and onNode demands exactly one. Requiring a click
        // action selects the menu entry.
        rule.onNode(hasText("Meena Iyer") and hasClickAction()).performClick()
        // Meena already watches Room 1 this morning.
        rule.onNodeWithText("Already on duty in this sitting.").assertExists()
        // The clash warning and the disabled Save go together, so the clashing duty cannot be
        // stored.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // Reopens the invigilator menu and switches to the second staff member, who has no duty in
        // this sitting.
        rule.onNode(hasText("Invigilator") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Ravi Kumar").performClick()
        rule.onNodeWithText("Save").performClick()
        // Polls the repository rather than the screen, reading the first emission of the counts
        // flow each time until the new staff member shows one duty.
        rule.waitUntil(15_000) { runBlocking { app.officeRepository.observeDutyCounts().first() }.any { it.staffName == "Ravi Kumar" && it.duties == 1 } }
        // The counts sit below the duties; the list scrolls to them once the new count is drawn.
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ravi Kumar: 1")) }.isSuccess }
        // The duties for the selected exam come back as Room 1 then Room 2, each paired with its
        // staff name.
        val duties = runBlocking { app.officeRepository.observeDuties("Half Yearly").first() }
        assertEquals(listOf("Room 1" to "Meena Iyer", "Room 2" to "Ravi Kumar"), duties.map { it.roomName to it.staffName })

        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Share PDF"))
        rule.onNodeWithText("Share PDF").performClick()
        // A 20 s limit gives PDF creation and sharing time to finish. peek does not consume the
        // intent, so nextStartedActivity below can still read it.
        rule.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        // getParcelableExtra(String) is deprecated on newer API levels, and the warning is
        // silenced here.
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The started activity is a chooser, and the send intent it wraps in EXTRA_INTENT carries
        // the PDF MIME type.
        assertEquals("application/pdf", send.type)
    }
}
