/*
 * Checks that the admission pipeline screen lists only enquiries that need action, grouped by
 * stage, and that tapping one opens its edit screen. Six enquiries are seeded with dates relative
 * to today: three need action and three do not. The three that need action are a SAMS submission
 * selected in phase 1, an enrolled record with no admission number and a contacted one with an
 * overdue follow-up. The three that do not are a future follow-up, an enrolled record that already
 * has an admission number and a LEFT record. The session role is STAFF.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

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
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AdmissionPipelineScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Checks the tree as it is now, with an exact text match and no waiting.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsWhatNeedsActionByStageAndOpensIt() {
        // Dates come from LocalDate.now(), so the overdue and future cases hold on any run date.
        // toString gives the yyyy-MM-dd form.
        val past = LocalDate.now().minusDays(2).toString()
        val later = LocalDate.now().plusDays(5).toString()
        runBlocking {
            app.enquiryRepository.save(EnquiryEntity(studentName = "Ravi Kumar", status = "SAMS_SUBMITTED", phase = 1, govtResult = "SELECTED"))
            app.enquiryRepository.save(EnquiryEntity(studentName = "Sita Das", status = "ENROLLED"))
            app.enquiryRepository.save(EnquiryEntity(studentName = "Mohan Lal", status = "CONTACTED", followUpDate = past))
            // Not due yet, already migrated, left: none needs action.
            app.enquiryRepository.save(EnquiryEntity(studentName = "Gita Rout", followUpDate = later))
            app.enquiryRepository.save(EnquiryEntity(studentName = "Hari Nayak", status = "ENROLLED", admittedAdmissionNo = "A-7"))
            // LEFT keeps this record off the list even though its follow-up date has passed.
            app.enquiryRepository.save(EnquiryEntity(studentName = "Lila Sahu", status = "LEFT", followUpDate = past))
            app.sessionManager.login(7, "Asha Rao", "STAFF", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Admission pipeline").performScrollTo().performClick()

        // Three of the six seeded records need action.
        rule.waitUntil(20_000) { shown("3 admission(s) need action") }
        rule.onNodeWithText("Contacted (1)").assertExists()
        rule.onNodeWithText("SAMS submitted (1)").assertExists()
        rule.onNodeWithText("Enrolled (1)").assertExists()
        rule.onNodeWithText("Selected in phase 1 — enrol the student").assertExists()
        rule.onNodeWithText("Enrolled — move into the student records").assertExists()
        // None of the three records that need no action may appear anywhere in the tree.
        assertTrue(listOf("Gita Rout", "Hari Nayak", "Lila Sahu").none { shown(it) })

        rule.onNodeWithText("Mohan Lal").performClick()
        rule.waitUntil(20_000) { shown("Edit enquiry") }
        rule.onNodeWithText("Mohan Lal").assertExists()
    }
}
