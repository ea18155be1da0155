/*
 * Covers two student flows through the full app shell, using the helpers in `StudentsTestSupport`:
 * search by admission number leading to the profile, and ID card generation shared as a PDF. Both
 * tests seed two XI students and one XII student first.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.exam.nextShared
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StudentSearchAndCardsTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun searchFindsByAdmissionNumberAndOpensTheProfile() {
        seedStudents(app)
        rule.startApp(app)
        rule.openFromDrawer("Search")
        rule.onNodeWithText("Name, roll or admission no").performTextInput("zzz")
        rule.waitFor(hasText("No student matches \"zzz\""))
        // The field is cleared first, so that the next query is "A2" and not "zzzA2".
        rule.onNodeWithText("Name, roll or admission no").performTextClearance()
        // "A2" matches only Sita's admission number, not any name, so this shows that search looks
        // at admission numbers.
        rule.onNodeWithText("Name, roll or admission no").performTextInput("A2")
        rule.waitFor(hasText("Sita Devi"))
        rule.onNodeWithText("Sita Devi").performClick()
        rule.waitFor(hasText("Admission no A2  •  Roll 2"))
    }

    @Test fun idCardsNeedAClassAndAreSharedAsAPdf() {
        seedStudents(app)
        val nav = rule.startApp(app)
        // The ID card screen is reached by its route, on the UI thread where the nav controller is
        // used.
        rule.runOnUiThread { nav.navigate("id_cards") }
        rule.waitFor(hasText("Generate ID cards"))
        // Generating before a class is picked must be refused with a prompt.
        rule.onNodeWithText("Generate ID cards").performClick()
        rule.waitFor(hasText("Pick a class"))
        rule.onNodeWithText("Class").performClick()
        rule.onNodeWithText("XI").performClick()
        rule.onNodeWithText("Generate ID cards").performClick()
        // Class XI holds the two seeded students Ravi and Sita, hence two cards. PDF rendering is
        // slow, so the wait allows 60 seconds.
        rule.waitFor(hasText("2 card(s) generated"), 60_000)
        val pdf = rule.nextShared(app)
        assertEquals("application/pdf", pdf.type)
        val uri = pdf.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(File(app.cacheDir, "exports/" + uri.lastPathSegment).length() > 0)
    }
}
