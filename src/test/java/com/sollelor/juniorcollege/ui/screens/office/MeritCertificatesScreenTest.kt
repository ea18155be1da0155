/*
 * Checks that the merit certificate screen makes certificates for the selected students of a named
 * event. The test confirms that sharing starts a chooser and that each student gets an achievement
 * row titled with the event, with position "Participation".
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Every test in the class runs on a 411×2000 dp screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MeritCertificatesScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun makesAnEventsCertificatesAndAddsThemToAchievements() {
        // The students get roll numbers 1 and 2 and class XII, which form the list labels such as
        // "1 · … · XII". ids keeps their generated ids in order.
        val ids = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            listOf("Ravi Kumar", "Sita Devi").mapIndexed { i, n ->
                app.studentRepository.addStudent(StudentEntity(admissionNo = "A$i", rollNo = "${i + 1}", studentName = n, className = "XII"))
            }
        }
        // openFromDrawer and waitForText are helpers from the ui package that take the place of
        // the inline drawer steps in the other tests.
        rule.openFromDrawer(app, "Merit certificates")

        rule.waitForText("1 · Ravi Kumar · XII")
        rule.onNodeWithText("1 · Ravi Kumar · XII").performScrollTo().performClick()
        // Making certificates before an event name is given shows a prompt instead.
        rule.onNodeWithText("Make 1 certificate(s)").performScrollTo().performClick()
        rule.onNodeWithText("Enter the event.").assertExists()
        rule.onNodeWithText("Event (e.g. Annual Sports Meet)").performTextInput("Sports Meet")
        rule.onNodeWithText("2 · Sita Devi · XII").performScrollTo().performClick()
        // The button label follows the number of selected students, which is two after the second
        // click.
        rule.onNodeWithText("Make 2 certificate(s)").performScrollTo().performClick()

        rule.waitForText("2 certificate(s) made and added to achievements")
        // The next started activity is consumed here and must be a chooser.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val saved = runBlocking { app.officeRepository.observeAchievements().first() }
        assertEquals(ids.toSet(), saved.map { it.studentId }.toSet())
        // Every saved row has the same title and position, so the set has a single element.
        assertEquals(setOf("Sports Meet" to "Participation"), saved.map { it.title to it.position }.toSet())
    }
}
