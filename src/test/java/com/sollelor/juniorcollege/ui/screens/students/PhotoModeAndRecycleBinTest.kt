package com.sollelor.juniorcollege.ui.screens.students

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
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
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PhotoModeAndRecycleBinTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun photoModeTakesTheMissingPhotosOneAfterAnother() {
        val (ravi, sita) = seedStudents(app)
        val nav = rule.startApp(app)
        rule.runOnUiThread { nav.navigate("photo_mode") }
        rule.waitFor(hasText("2 student(s) without a photo"))
        // Old Boy has passed out and is not listed; Ravi (roll 1) comes first.
        rule.onNodeWithText("Ravi Kumar").assertExists()
        rule.onNodeWithText("Skip").performClick()
        rule.waitFor(hasText("Sita Devi"))

        rule.onNodeWithText("Take photo").performClick()
        val activity = shadowOf(rule.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        val shot = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
        rule.waitFor(hasText("1 student(s) without a photo"))
        val photo = runBlocking { app.studentRepository.getById(sita)!!.photoUri }!!
        assertTrue(File(URI(photo)).length() > 0)
        assertEquals(null, runBlocking { app.studentRepository.getById(ravi)!!.photoUri })
        rule.waitFor(hasText("No more students in this round"))
    }

    @Test fun recycleBinRestoresADeletedPayment() {
        val (ravi, sita) = seedStudents(app)
        runBlocking {
            app.feeRepository.addPayment(ravi, "B1", "2026-07-01", 3000.0, "")
            app.feeRepository.addPayment(ravi, "B2", "2026-08-01", 1000.0, "")
            val b1 = app.feeRepository.observePayments(ravi).first().single { it.billNo == "B1" }
            app.feeRepository.deletePayment(b1.id)
            val e = ContactLogEntity(studentId = sita, contactDate = "2026-12-01", reason = "Called father")
            app.contactLogRepository.save(e)
            app.contactLogRepository.delete(e.uid)
        }
        rule.startApp(app)
        rule.openFromDrawer("Recycle bin")
        rule.waitFor(hasText("Bill B1  •  ₹3000  •  01-07-2026"))
        rule.onNodeWithText("Phone call  •  01-12-2026  •  Called father").assertExists()
        rule.screenshot("recycle-bin")
        rule.onAllNodes(hasText("Restore"))[0].performClick()
        rule.waitGone(hasText("Bill B1  •  ₹3000  •  01-07-2026"))
        assertEquals(listOf("B1", "B2"), runBlocking { app.feeRepository.observePayments(ravi).first().map { it.billNo }.sorted() })
    }
}
