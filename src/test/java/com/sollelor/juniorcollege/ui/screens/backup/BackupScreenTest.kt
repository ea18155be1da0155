/*
 * Walks the backup and sync screen as an admin: it creates a backup, exports it through the file
 * picker, deletes it, and runs a sync. Each step waits for a status text before checking the files
 * in filesDir/backups. The export step answers the picker through the Robolectric shadow of the
 * rule's activity. The cloud object is started when the test instance is built and stopped after
 * each test.
 */
package com.sollelor.juniorcollege.ui.screens.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.sollelor.juniorcollege.stubs.CloudStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupScreenTest {
    /**
     * The Android compose rule exposes rule.activity, which the export step needs so it can reply
     * to the picker through shadowOf.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val cloud = CloudStandIn().start().pointAppHere()

    @After fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    /**
     * Polls for up to 10 s for any node containing the text. waitUntil throws a timeout exception
     * if the text never appears.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun backupIsCreatedExportedDeletedAndSyncReportsItsResult() {
        runBlocking {
            app.staffRepository.save(StaffEntity(staffName = "Asha Rao"))
            app.staffRepository.save(StaffEntity(staffName = "Bina Das"))
            // The session is set before setContent, so SollelorAppRoot composes with an admin
            // already signed in.
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        // Clicking before the menu button exists would fail, so the test first waits for its
        // content description.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        // performScrollTo brings the entry into view in case it lies below the visible part of the
        // drawer.
        rule.onNodeWithText("Backup & sync").performScrollTo().performClick()

        waitFor("No backups yet")
        rule.onNodeWithText("Create backup").performClick()
        waitFor("Backup created")
        // single() requires exactly one file after creation. It throws if the folder holds none or
        // several, and the !! fails if listFiles returns null.
        val made = File(app.filesDir, "backups").listFiles()!!.single()
        rule.onNodeWithText(made.name).assertExists()

        // Export: the file picker answers with a file, which receives the copy.
        rule.onNodeWithContentDescription("Export ${made.name}").performClick()
        val out = File(app.cacheDir, "exported.db")
        val act = shadowOf(rule.activity)
        // The export click launched the picker for a result. That request is taken here and
        // answered with RESULT_OK and a file Uri in cacheDir, as if a user had chosen that file.
        val req = act.nextStartedActivityForResult
        act.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        waitFor("Saved to file")
        // Equal lengths show that the whole backup was copied into the chosen file.
        assertEquals(made.length(), out.length())

        // The row's delete icon is found by content description. The text "Delete" clicked next is
        // the confirm button it brings up.
        rule.onNodeWithContentDescription("Delete ${made.name}").performClick()
        rule.onNodeWithText("Delete").performClick()
        waitFor("No backups yet")
        // The backups folder itself stays; only its files are gone.
        assertTrue(File(app.filesDir, "backups").listFiles()!!.isEmpty())

        rule.onNodeWithText("Sync now").performClick()
        // Per the inline note, "Last sync" can report counts or a failure, so the test checks only
        // that a result line appeared.
        waitFor("Last sync")   // sent/received counts, or why it failed (no cloud sign-in here)
    }
}
