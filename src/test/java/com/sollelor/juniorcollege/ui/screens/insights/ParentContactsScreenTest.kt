/*
 * Tests the parent contacts screen, which lists students with their parent's number, filters by
 * class, and exports contacts. The test signs in an admin and seeds three students in two classes,
 * two of them with a mobile number. It then checks the header count before and after picking a
 * class, and taps Call to check the dialled tel: URI. Finally it shares the filtered class and
 * reads the .vcf file written to the cache to check its single card.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ParentContactsScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun callsAParentAndSharesAClassAsContacts() {
        runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Ravi Kumar", fatherName = "Mohan Kumar", mobileNo1 = "9876543210", classId = 2))
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Sita Devi", classId = 2))
            // Gita is in XI and has a number. The unfiltered header is therefore 2 of 3, and the
            // XII filter gives 1 of 2.
            app.studentRepository.addStudent(StudentEntity(admissionNo = "A3", rollNo = "1", studentName = "Gita Rani", mobileNo1 = "9123456780", classId = 1))
        }
        rule.openFromDrawer(app, "Parent contacts")

        rule.waitForText("2 of 3 with a number")
        rule.onNodeWithText("Class").performClick()
        rule.onNodeWithText("XII").performClick()
        rule.waitForText("1 of 2 with a number")
        // Sita has no mobile number, so her row shows this label.
        rule.onNodeWithText("No number").assertExists()
        // The father's name is shown for Ravi's row.
        rule.onNodeWithText("Mohan Kumar").assertExists()
        rule.onAllNodesWithText("Call")[0].performScrollTo().performClick()
        // Call starts an intent whose data is a tel: URI built from mobileNo1.
        assertEquals("tel:9876543210", shadowOf(app).nextStartedActivity.dataString)

        rule.onNodeWithText("Share as contacts file (VCF)").performClick()
        val share = shadowOf(app).nextStartedActivity
        // Sharing wraps the file intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The export is written under cacheDir/exports. single fails unless exactly one .vcf file
        // is there.
        val vcf = java.io.File(app.cacheDir, "exports").listFiles()!!.single { it.name.endsWith(".vcf") }.readText()
        // In XII only Ravi has a number, so the file holds one card.
        assertEquals(1, Regex("BEGIN:VCARD").findAll(vcf).count())
        // The display name joins the student name, Parent, the class and the roll. Lines end in
        // CRLF, and the number is typed as a cell phone.
        assertEquals(true, vcf.contains("FN:Ravi Kumar Parent XII 1\r\nN:Ravi Kumar Parent XII 1;;;;\r\nTEL;TYPE=CELL:9876543210"))
    }
}
