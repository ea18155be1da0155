/*
 * Checks that an admin can issue a numbered staff notice and can share an existing one. Two
 * notices numbered 001 and 002 in the current year are seeded, and the screen is reached through
 * the drawer. The new-notice dialog is expected to offer 003. After issuing, the stored row is
 * read back from staffCommsDao. The WhatsApp and PDF buttons of the second list item are then
 * pressed, and the chooser intents that Robolectric recorded are inspected.
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.StaffNoticeEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StaffNoticesScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun adminIssuesTheNextNumberedNoticeAndSharesOneAsPdfAndText() {
        // The year comes from the clock, so the seeded refs and the expected next ref are always
        // in the same yearly sequence, whenever the test runs.
        val today = LocalDate.now()
        val year = today.year
        // Seeded before today (refs in this year's sequence), so a notice issued today is the newest.
        runBlocking {
            app.staffCommsDao.upsertNotice(StaffNoticeEntity(refNo = "VIJC/STAFF/$year/001", date = today.minusDays(2).toString(),
                audience = "All Staff", subject = "Winter timings", body = "Classes begin at 10 am."))
            app.staffCommsDao.upsertNotice(StaffNoticeEntity(refNo = "VIJC/STAFF/$year/002", date = today.minusDays(1).toString(),
                audience = "All Class Teachers", subject = "Registers", body = "Submit the registers.", signerName = "K. Das"))
            app.sessionManager.login(1, "Asha Rao", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        // performScrollTo runs before the click because the drawer entry may lie outside the
        // visible part of the drawer.
        rule.onNodeWithText("Staff notices").performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Winter timings")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("+ New notice").performClick()
        // The offered ref is expected to follow the seeded 002: the same prefix and year, with 003
        // as the number.
        rule.onNodeWithText("Ref: VIJC/STAFF/$year/003").assertExists()
        // Limiting the match to nodes inside the dialog keeps the Subject field lookup to the
        // dialog's own field.
        rule.onNode(hasText("Subject") and hasAnyAncestor(isDialog())).performTextInput("Sports day duties")
        // A notice needs its text as well as a subject.
        rule.onNodeWithText("Issue").assertIsNotEnabled()
        rule.onNodeWithText("Notice text").performTextInput("All staff report at 8 am.")
        // This picks the audience that the stored row is checked for below.
        rule.onNodeWithText("All Teaching Staff").performClick()
        rule.onNodeWithText("Issue").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Sports day duties")).fetchSemanticsNodes().isNotEmpty() }
        val n = runBlocking { app.staffCommsDao.observeNotices().first() }.first { it.subject == "Sports day duties" }
        // No signer title was entered, yet signerTitle is expected to be Principal. createdBy
        // takes the logged-in admin's name.
        assertEquals(listOf("VIJC/STAFF/$year/003", "All Teaching Staff", "Principal", "Asha Rao"),
            listOf(n.refNo, n.audience, n.signerTitle, n.createdBy))

        // Newest first: the new notice, then "Registers".
        rule.onAllNodesWithText("WhatsApp")[1].performClick()
        // The share goes through a chooser, so the intent actually sent is the one held in the
        // chooser's EXTRA_INTENT. The single-argument getParcelableExtra is deprecated, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Passing text as the message prints the whole share text if the check fails. The signer
        // name comes from the seeded 002 notice, confirming that index 1 is that notice.
        assertTrue(text, text.contains("*NOTICE*") && text.contains("Ref: VIJC/STAFF/$year/002") && text.contains("K. Das"))

        rule.onAllNodesWithText("PDF")[1].performClick()
        // Unlike the WhatsApp share, the PDF share is awaited for up to 20 s, because the activity
        // start may not have happened when the click returns.
        rule.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file is read back through the content resolver. More than 1000 bytes
        // distinguishes a generated PDF from an empty or stub file.
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.size > 1000)
    }
}
