/*
 * Runs the CSV import screen inside the full app root and answers its file picker through
 * Robolectric. The test first saves the students template, then imports a small file that mixes
 * good and bad rows. answerPicker takes the request the screen last started for a result and
 * answers it with RESULT_OK and a file URI, so it must follow the tap that opens the picker. The
 * outcome is checked both on screen, through the summary and the per-row errors, and in the
 * student table.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import java.io.File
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
class CsvImportScreenTest {
    /**
     * createAndroidComposeRule exposes the activity, which answerPicker needs to reach its
     * Robolectric shadow.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the file picker the screen just opened with [file]. */
    private fun answerPicker(file: File) {
        val act = shadowOf(rule.activity)
        val req = act.nextStartedActivityForResult
        // The reply reuses the request's own intent, so the result reaches the launcher that asked
        // for it.
        act.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun studentsAreImportedAndBadRowsListed() {
        runBlocking {
            app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Old", classId = 1))
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
        }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("CSV import").performScrollTo().performClick()

        // The template holds the header row the import reads.
        rule.onAllNodesWithText("Template")[0].performClick()
        // The template is written to this cache file, whose URI the picker reply hands back.
        val template = File(app.cacheDir, "students.csv")
        answerPicker(template)
        waitFor("Students template saved")
        assertTrue(template.readText().startsWith("\"AdmissionNo\",\"RollNo\",\"StudentName\""))

        val csv = File(app.cacheDir, "in.csv").apply {
            // Five data rows: A1 repeats the seeded admission number, A4 has no name and A5 names
            // a class that is not set up. A2 and A3 are valid and carry dates in two layouts, ISO
            // and slash-separated.
            writeText("AdmissionNo,StudentName,Class,DOB\nA1,Dup,XI,\nA2,Ravi,XI,2008-05-01\nA3,Sita,XI,01/02/2008\nA4,,XI,\nA5,Mona,XIII,\n")
        }
        rule.onNodeWithText("Import students").performClick()
        answerPicker(csv)
        waitFor("Imported 2 of 5 rows; 3 failed")
        // Row numbers count the header as row 1, so A1 is row 2, A4 is row 5 and A5 is row 6.
        rule.onNodeWithText("Row 2: AdmissionNo A1 is already taken").assertExists()
        rule.onNodeWithText("Row 5: StudentName is empty").assertExists()
        rule.onNodeWithText("Row 6: Class \"XIII\" is not in Master Settings").assertExists()
        val a3 = runBlocking { app.database.studentDao().findByAdmissionNo("A3") }!!
        // The class name maps to the seeded class id 1, and the slash date is read day first and
        // stored in ISO form.
        assertEquals(1L, a3.classId)
        assertEquals("2008-02-01", a3.dob)
    }
}
