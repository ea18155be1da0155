/*
 * Drives a student's profile screens end to end under Robolectric, on a fixed screen size with
 * native graphics so screenshots render. Each test seeds the database through `seedStudents` and
 * the app's repositories, and signs in the seeded user. It then opens Ravi Kumar's profile with
 * `openRaviRecord` and uses one Records section: contact log, subjects, exams, marks, documents or
 * certificates. Every test checks both what the screen shows and what the repositories hold
 * afterwards. The document and certificate tests start a `CloudStandIn` and always unpoint and
 * stop it in `finally`, so the next test gets the app back as it was.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.stubs.CloudStandIn
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.exam.nextShared
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StudentRecordsTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    /**
     * Each test seeds this application's database and session before it starts any UI.
     */
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /** Opens Ravi Kumar's profile, then its Records button [button]. */
    private fun openRaviRecord(button: String) {
        rule.startApp(app)
        rule.openFromDrawer("Students")
        rule.waitFor(hasText("Ravi Kumar"))
        rule.onNodeWithText("Ravi Kumar").performClick()
        // Waiting for the profile header makes sure the Records buttons belong to Ravi's profile
        // before one is clicked. The scroll is needed because the button may sit below the visible
        // screen.
        rule.waitFor(hasText("Admission no A1  •  Roll 1"))
        rule.onNodeWithText(button).performScrollTo().performClick()
    }

    @Test fun contactLogAddsTicksOffAndDeletes() {
        // Sita's row is seeded only so the screen can be shown to filter by student; its count on
        // Ravi's screen is asserted as zero.
        val (ravi, sita) = seedStudents(app)
        runBlocking {
            app.contactLogRepository.save(ContactLogEntity(studentId = ravi, contactDate = "2026-12-01", reason = "Fees due", followUpDate = "2026-12-05"))
            app.contactLogRepository.save(ContactLogEntity(studentId = sita, contactDate = "2026-12-01", reason = "Sita's call"))
        }
        openRaviRecord("Contact Records")
        rule.waitFor(hasText("Fees due"))
        rule.onAllNodesWithText("Sita's call").assertCountEquals(0)

        // Saving with the reason still empty must be refused with a prompt, before any real entry
        // is typed.
        rule.onNodeWithText("Save contact").performClick()
        rule.waitFor(hasText("Write the reason or a note"))
        rule.onNodeWithText("Reason").performTextInput("Absent three days")
        rule.onNodeWithText("Save contact").performClick()
        // The author shown is the user `seedStudents` signed in, so this text appears only once
        // the new row is saved and listed.
        rule.waitFor(hasText("by Asha Rao"))
        // The stored follow-up date 2026-12-05 is shown in day-month-year form.
        rule.onNodeWithText("Follow-up overdue — 05-12-2026").assertExists()
        // Only the "Fees due" row has a follow-up date, so this button ticks that row; its
        // `followUpDone` flag is checked below.
        rule.onNodeWithText("Mark done").performClick()
        rule.waitFor(hasText("Follow-up done"))
        rule.screenshot("student-contact-log")

        rule.onNodeWithText("Fees due").assertExists()
        val rows = runBlocking { app.contactLogRepository.observeForStudent(ravi).first() }
        // Sorting the reasons makes the check independent of the order the repository returns rows
        // in.
        assertEquals(listOf("Absent three days", "Fees due"), rows.map { it.reason }.sorted())
        assertTrue(rows.single { it.reason == "Fees due" }.followUpDone)
        // An administrator deletes at once (the first card is the newest: today's call).
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        // The delete writes in the background, so this polls the repository until Ravi's rows drop
        // from two to one.
        rule.waitUntil(5_000) { runBlocking { app.contactLogRepository.observeForStudent(ravi).first().size == 1 } }
    }

    @Test fun subjectsAreAssignedWithTwoScienceElectives() {
        val ravi = seedStudents(app)[0]
        runBlocking {
            // The stream row goes in by raw SQL, so Ravi can be given stream id 1 ("Science") on
            // the next line.
            app.database.openHelper.writableDatabase.execSQL("INSERT INTO streams (id, name, courseId) VALUES (1, 'Science', 0)")
            // With Ravi in the Science stream, only subjects marked ALL or SCIENCE should be
            // offered. That is why Accountancy (COMMERCE) must not appear.
            app.studentRepository.updateStudent(app.studentRepository.getById(ravi)!!.copy(streamId = 1))
            val r = app.examModuleRepository
            r.addSubject("Odia", "ALL", "MIL", 1); r.addSubject("English", "ALL", "COMPULSORY", 2)
            r.addSubject("Physics", "SCIENCE", "ELECTIVE", 3); r.addSubject("Chemistry", "SCIENCE", "ELECTIVE", 4)
            r.addSubject("Biology", "SCIENCE", "ELECTIVE", 5); r.addSubject("Accountancy", "COMMERCE", "ELECTIVE", 6)
        }
        openRaviRecord("Subject Records")
        rule.waitFor(hasText("Physics"))
        rule.onAllNodesWithText("Accountancy").assertCountEquals(0)
        // Clicking Odia picks it as Ravi's MIL subject, and it shows up first in the saved list.
        rule.onNodeWithText("Odia").performClick()
        // Electives tick by their boxes (Physics, Chemistry, Biology); a third is not taken.
        (0..2).forEach { rule.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Saving returns to the profile, whose header is the sign that the save has finished.
        rule.waitFor(hasText("Admission no A1  •  Roll 1"))
        val names = runBlocking { app.examModuleRepository.observeSubjectsForStudent(ravi).first().map { it.name } }
        // Biology's box was also clicked, yet only Physics and Chemistry are saved. This shows the
        // screen keeps at most two electives.
        assertEquals(listOf("Odia", "English", "Physics", "Chemistry"), names)
    }

    @Test fun examsAreListedDeletedAndTheMarksShared() {
        seedStudents(app)
        runBlocking {
            app.examModuleRepository.addExam("Unit Test 1", "2026-08-01")
            // The second exam has an empty date, so the list must still show an exam without one.
            app.examModuleRepository.addExam("Half Yearly", "")
        }
        openRaviRecord("Exam Records")
        rule.waitFor(hasText("Unit Test 1"))
        rule.onNodeWithText("Half Yearly").assertExists()
        // Each exam's delete button is labelled with its name, and the following "Delete" click
        // confirms the dialog.
        rule.onNodeWithContentDescription("Delete Half Yearly").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitGone(hasText("Half Yearly"))
        assertEquals(listOf("Unit Test 1"), runBlocking { app.examModuleRepository.observeExams().first().map { it.name } })
        rule.onNodeWithContentDescription("Share student data").performClick()
        // Sharing finishes asynchronously. Each poll moves the main looper on by 50 ms and peeks,
        // without consuming, at the next started activity.
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(app).peekNextStartedActivity() != null
        }
        // `nextStartedActivity` consumes the intent; the share must go through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun marksAreCheckedSavedTotalledAndShared() {
        val ravi = seedStudents(app)[0]
        val exam = runBlocking {
            val r = app.examModuleRepository
            r.addSubject("English", "ALL", "COMPULSORY", 1); r.addSubject("Physics", "ALL", "ELECTIVE", 2)
            // Both subjects are assigned to Ravi, so the marks sheet has two rows, each out of
            // 100.
            r.setStudentSubjects(ravi, r.getSubjects().map { it.id })
            r.addExam("Unit Test 1", "2026-08-01")
            // The college name is stored so that it heads the shared text, as the check on its
            // first line expects.
            app.database.masterDao().upsertCollegeDetails(CollegeDetailsEntity(name = "Hill View College"))
            r.observeExams().first().single().id
        }
        openRaviRecord("Exam Records")
        rule.waitFor(hasText("Unit Test 1"))
        rule.onNodeWithText("Unit Test 1").performClick()
        // The marks field is the one that both accepts text and is labelled with the subject, so a
        // plain "Physics" text node is not taken by mistake.
        rule.waitFor(hasSetTextAction() and hasText("Physics"))
        val physics = rule.onNode(hasSetTextAction() and hasText("Physics"))
        // 120 is above the maximum of 100. The save must be refused as a whole, with an error that
        // names the subject and the value entered.
        physics.performTextInput("120")
        rule.onNodeWithText("Save Marks").performScrollTo().performClick()
        rule.waitFor(hasText("Marks for Physics must be between 0 and 100 (entered 120). Nothing saved."))
        physics.performTextReplacement("45")
        // The first Absent toggle belongs to English, the first subject row, so English counts 0
        // and the total is 45 out of 2 × 100 = 200.
        rule.onAllNodesWithText("Absent")[0].performClick()
        rule.waitFor(hasText("Total: 45 / 200"))
        rule.onNodeWithText("Save Marks").performScrollTo().performClick()
        rule.waitFor(hasText("Marks saved (2 subject(s))"))
        rule.screenshot("student-exam-marks")
        val marks = runBlocking { app.examModuleRepository.observeMarks(ravi, exam).first() }
        // Sorting by `subjectId` puts English, added first, ahead of Physics. English is stored as
        // 0 marks with its absent flag set; Physics is stored as 45, not absent.
        assertEquals(listOf(0.0 to true, 45.0 to false), marks.sortedBy { it.subjectId }.map { it.marks to it.isAbsent })

        rule.onNodeWithContentDescription("Share").performClick()
        val text = rule.nextShared(app).getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is laid out in fixed columns: the subject padded to 29 characters, the
        // status to 11, then the maximum mark.
        assertTrue(text.contains("English".padEnd(29) + "ABSENT".padEnd(11) + "100"))
        assertTrue(text, text.lines().first().trim() == "Hill View College")
        rule.onNodeWithContentDescription("Download PDF").performClick()
        // The PDF comes back as a stream URI, and its last path segment names a file in the
        // cache's `exports` folder, which must not be empty.
        val pdf = rule.nextShared(app).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(File(app.cacheDir, "exports/" + pdf.lastPathSegment).length() > 0)
    }

    @Test fun documentsAreTickedAndSavedAndTheAdmissionScanOpens() {
        val cloud = CloudStandIn().start().pointAppHere()
        try {
            val (ravi, sita) = seedStudents(app)
            // The stored scan path matches the path held in the enquiry's form JSON below.
            cloud.putFile("admission-docs/u1/tenth.pdf", "%PDF-1.4".toByteArray(), "application/pdf")
            runBlocking {
                // The enquiry links to Ravi through `admittedAdmissionNo` "A1". Its `tenth` entry
                // holds the scan's storage path and a timestamp, separated by a bar.
                app.enquiryRepository.save(EnquiryEntity(studentName = "Ravi Kumar", admittedAdmissionNo = "A1",
                    formJson = """{"tenth":"admission-docs/u1/tenth.pdf|2026-06-01 10:00"}"""))
                // Sita's SLC flag is seeded so the test can show that saving Ravi's documents
                // leaves another student's record untouched.
                app.studentDocumentsRepository.save(StudentDocumentsEntity(studentId = sita, slc = true))
                // This loan's expected return date, 2026-01-10, is the one the screen reports as
                // due, in day-month-year form.
                app.database.documentLoanDao().upsert(DocumentLoanEntity(studentId = ravi, document = "Aadhaar",
                    takenDate = "2026-01-02", expectedReturn = "2026-01-10"))
            }
            openRaviRecord("Document Records")
            rule.waitFor(hasText("Aadhaar — taken 02-01-2026, OVERDUE (due 10-01-2026)"))
            // Opening the scan must fire a view intent and then report the file name, which is the
            // last segment of the stored path.
            rule.onNodeWithText("Open").performClick()
            assertEquals(Intent.ACTION_VIEW, rule.nextShared(app).action)
            rule.waitFor(hasText("Opened tenth.pdf"))
            // Tenth board certificate and the Aadhaar copy.
            listOf(0, 4).forEach { rule.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
            rule.onNodeWithText("Save").performScrollTo().performClick()
            rule.waitFor(hasText("Saved"))
            rule.screenshot("student-documents")
            val docs = runBlocking { app.studentDocumentsRepository.get(ravi) }!!
            // Only the two boxes clicked are set for Ravi; his SLC stays false.
            assertEquals(listOf(true, true, false), listOf(docs.tenthCertificate, docs.aadhaarCopy, docs.slc))
            assertTrue(runBlocking { app.studentDocumentsRepository.get(sita) }!!.slc)
        } finally {
            cloud.unpointApp()
            cloud.stop()
        }
    }

    @Test fun certificateGetsItsNumberFromTheCloudAndIsShared() {
        val cloud = CloudStandIn().start().pointAppHere()
        try {
            seedStudents(app)
            openRaviRecord("Certificates")
            rule.waitFor(hasText("Certificate · Ravi Kumar"))
            // A purpose must be typed into the field before the certificate can be generated.
            rule.onNodeWithText("Purpose (e.g. scholarship)").performTextInput("scholarship")
            rule.onNodeWithText("Generate & share").performClick()
            // Getting the number and building the certificate can take a while, so the wait is
            // stretched to 30 seconds and matches only part of the text.
            rule.waitFor(hasText("entered in the register as", substring = true), 30_000)
            // Only the register prefix is fixed; the number after the slash comes from the cloud,
            // so the match is on a substring.
            rule.onNodeWithText("Bonafide certificate generated — entered in the register as BONAFIDE/", substring = true).assertExists()
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
            rule.screenshot("student-certificate")
        } finally {
            cloud.unpointApp()
            cloud.stop()
        }
    }
}
