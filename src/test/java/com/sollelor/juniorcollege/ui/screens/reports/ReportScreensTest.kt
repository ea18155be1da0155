/*
 * Opens the certificate and form fill-up reports by route and checks their counts, and tests
 * missingDocs directly. open() renders the app root, waits until the navigator reaches the
 * dashboard, and then navigates on the UI thread to the route under test. waitText dumps the
 * semantics tree before rethrowing a timeout, so a failing run shows what was on screen.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.exam.nextShared
import com.sollelor.juniorcollege.ui.screens.exam.seedExams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The exam reports the Reports screen (issue 13) leads to; until it is in the graph the tests open
 * their routes directly.
 */
@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * Assigned inside setContent during open(); reading it before open() has run throws.
     */
    private lateinit var nav: NavHostController

    private fun waitText(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG-TREE " + rule.onRoot().printToString())
        throw e
    }

    private fun open(route: String) {
        rule.setContent { nav = rememberNavController(); SollelorAppRoot(app, navController = nav) }
        // Waits for the start destination to be in place so the navigation below lands on top of
        // it.
        rule.waitUntil(30_000) { nav.currentDestination?.route == "dashboard" }
        // The NavController is driven on the main thread.
        rule.runOnUiThread { nav.navigate(route) }
    }

    @Test fun certificateReportListsMissingDocuments() {
        val seed = seedExams(app)
        runBlocking {
            // The first student has only the 10th certificate and the Aadhaar copy; the second has
            // no documents record at all.
            app.studentDocumentsRepository.save(StudentDocumentsEntity(studentId = seed.students[0], tenthCertificate = true, aadhaarCopy = true))
        }
        open("certificate_report")
        // With every document considered, both students lack at least one.
        waitText("2 student(s) with documents missing")
        // Only the columns Asha has handed in: she drops out of the list.
        listOf("Conduct", "Migration", "SLC", "Caste", "Residence", "Income", "Bank passbook").forEach {
            // Each click takes that column out of the check, leaving only the two documents the
            // first student has.
            rule.onNodeWithText(it).performClick()
        }
        // The first student now has every checked document, while the second, with no record,
        // still lacks both.
        waitText("1 student(s) with documents missing")
        rule.onNodeWithText("Missing: 10th certificate, Aadhaar").assertExists()
    }

    @Test fun formFillUpReportSplitsPendingAndDone() {
        val seed = seedExams(app)
        runBlocking {
            // Creates class 2 so the students can be moved into it.
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "2nd Year"))
            // Moves both seeded students into class 2.
            seed.students.forEach { app.studentRepository.updateStudent(app.studentRepository.getById(it)!!.copy(classId = 2)) }
            // Only the second student is marked done, giving one done and one pending.
            app.studentRepository.updateStudent(app.studentRepository.getById(seed.students[1])!!.copy(formFillupDone = true))
        }
        open("form_fillup_report")
        waitText("1 of 2 done · 1 pending")
        rule.onNodeWithText("Pending (1)").assertExists()
        rule.onNodeWithText("Done (1)").assertExists()
    }

    @Test fun missingDocsCountsAStudentWithoutARecordAsMissingAll() {
        // A student with no documents record.
        val row = CertRow(com.sollelor.juniorcollege.data.local.entity.StudentEntity(id = 1), null)
        // Every requested document counts as missing; the result comes back as SLC then Aadhaar,
        // not in the order requested.
        assertEquals(listOf("SLC", "Aadhaar"), missingDocs(row, listOf("Aadhaar", "SLC")))
        val has = CertRow(row.student, StudentDocumentsEntity(studentId = 1, slc = true))
        // With slc set, only Aadhaar remains.
        assertEquals(listOf("Aadhaar"), missingDocs(has, listOf("Aadhaar", "SLC")))
    }
}
