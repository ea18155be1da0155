/*
 * Checks the fee collection report for the current period. The report should total payments by
 * mode, leave out payments outside the period, and export CSV and PDF through share intents. Data
 * is seeded with the shared report helpers before the app is opened through the drawer. Each
 * export is read back from Robolectric's record of started activities, where the chooser intent
 * carries the actual share intent.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import java.time.LocalDate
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
class FeeCollectionScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun collectionOfThePeriodByModeAndDayWithExports() {
        // Class 1, stream 1 and a signed-in session must exist before students are added to them.
        seedClass(app)
        // Both students go into class 1, stream 1, and their ids come back in the order given.
        val ids = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        runBlocking {
            // Dated today, so the payment falls inside the current period.
            app.feeRepository.addPayment(ids[0], "B1", LocalDate.now().toString(), 1500.0, "Cash")
            // The free-text mode "upi ref 9" is expected to be grouped under the UPI heading
            // checked below.
            app.feeRepository.addPayment(ids[1], "B2", LocalDate.now().toString(), 2500.0, "upi ref 9")
            // Paid last year: outside the period, not counted.
            app.feeRepository.addPayment(ids[1], "B3", LocalDate.now().minusYears(1).toString(), 999.0, "Cash")
        }
        rule.openApp(app, drawer = "Fee collection")
        // 1500 + 2500 = 4000 across two students; the 999 paid last year is not in the total.
        rule.waitShown("Total: ₹4,000   Students: 2")
        rule.onNodeWithText("UPI").assertExists()
        rule.onNodeWithContentDescription("Share CSV").performClick()
        // The started activity is a chooser, and the real share intent is its EXTRA_INTENT.
        val csv = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Reads the shared file through its content URI, the way a receiving app would.
        val text = app.contentResolver.openInputStream(csv.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.bufferedReader().readText()
        // The row holds bill, roll, name, amount and mode, and the TOTAL row leaves the leading
        // columns blank and carries 4000.0. B3 must not appear anywhere, and a failure prints the
        // whole CSV.
        assertTrue(text, text.contains("B2,2,Binu,2500.0,upi ref 9") && text.contains("TOTAL,,,,4000.0,") && !text.contains("B3"))
        rule.onNodeWithContentDescription("Export PDF").performClick()
        // The PDF export also goes out through a chooser.
        assertEquals("application/pdf", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }
}
