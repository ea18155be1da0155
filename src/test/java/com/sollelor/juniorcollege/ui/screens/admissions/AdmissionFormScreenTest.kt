/*
 * Walks one enquiry through the admission form screen. Two enquiries and an admin session are
 * seeded, the enquiry list is opened from the drawer, and tapping an enquiry opens its form
 * prefilled from that enquiry. The test checks the fill-progress line and that a short Aadhaar
 * number stops the save with a message. It also checks that printing writes an admission_form file
 * under cacheDir/exports, and that the saved formJson parses back to both typed and prefilled
 * answers. The 400x1000dp screen puts most fields below the fold, so they are scrolled into view
 * before input.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.AdmissionFormSpec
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AdmissionFormScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Unlike the other UI tests, this matches a substring, so a partial text such as "Form " is
     * enough.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun fillsChecksSavesAndPrintsTheForm() {
        runBlocking {
            app.enquiryRepository.save(EnquiryEntity(studentName = "Ravi Kumar", fatherName = "Hari Kumar", mobile = "9000000001", enquiryDate = "2026-03-01"))
            app.enquiryRepository.save(EnquiryEntity(studentName = "Sita Das", mobile = "9000000002", enquiryDate = "2026-03-02"))
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        // More than one node can carry "Enquiries". onFirst takes the first instead of failing on
        // several matches.
        rule.onAllNodesWithText("Enquiries").onFirst().performScrollTo().performClick()
        waitFor("Ravi Kumar")
        rule.onNodeWithText("Ravi Kumar").performClick()
        waitFor("12th admission form")
        // Name, gender, father and mobile come from the enquiry.
        waitFor("Form ")
        // Four prefilled answers of 24 required fields: 400 / 24 = 16.67, shown as 16%.
        rule.onNodeWithText("Form 16% filled  (4 of 24 required fields)").assertExists()

        rule.onNodeWithText("Aadhaar number").performScrollTo().performTextInput("1234")
        rule.onNodeWithText("Save form").performScrollTo().performClick()
        waitFor("The Aadhaar number must have 12 digits")
        rule.onNodeWithText("Aadhaar number").performScrollTo().performTextReplacement("1234 5678 9012")

        rule.onNodeWithText("Print the pre-filled form (PDF)").performScrollTo().performClick()
        // listFiles returns null while the exports folder does not exist, so orEmpty keeps the
        // poll from throwing.
        rule.waitUntil(30_000) { File(app.cacheDir, "exports").listFiles().orEmpty().any { it.name.startsWith("admission_form") } }

        rule.onNodeWithText("Save form").performScrollTo().performClick()
        // After a successful save the list comes back. Its count line confirms no enquiry was
        // added.
        waitFor("2 enquiries")
        // single throws unless exactly one stored enquiry has this name.
        val saved = runBlocking { app.enquiryRepository.observeAll().first().single { it.studentName == "Ravi Kumar" } }
        val answers = AdmissionFormSpec.parse(saved.formJson)
        assertEquals("1234 5678 9012", answers["aadhaar"])
        assertEquals("Hari Kumar", answers["fatherName"])
        // The test never types docsFrom. The screen must fill it by itself, and only non-blank is
        // checked.
        assertTrue(answers["docsFrom"].orEmpty().isNotBlank())
    }
}
