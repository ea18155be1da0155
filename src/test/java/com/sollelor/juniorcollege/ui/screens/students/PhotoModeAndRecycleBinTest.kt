/*
 * UI tests for passport photo export, photo mode and the recycle bin. They run on a fixed 411×891
 * dp screen with native graphics so drawn pixels can be read. Students come from seedStudents, and
 * the app is driven with startApp, openFromDrawer and waitFor. The passport test points the app at
 * a local CloudStandIn server for photo downloads, and its finally block always unpoints and stops
 * the server. Photo mode receives a fake camera result through Robolectric's activity shadow, and
 * the recycle bin test deletes records through the repositories before opening the screen.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.stubs.CloudStandIn
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.screens.exam.nextShared
import com.sollelor.juniorcollege.util.PassportCrop
import java.io.ByteArrayOutputStream
import java.util.zip.ZipFile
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PhotoModeAndRecycleBinTest {
    /**
     * An Android compose rule, so the test can reach its activity and the intents started from it
     * for a result.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun passportPhotosAreCroppedZippedAndSaved() {
        // pointAppHere sends the app's storage requests to this local server; the finally block
        // undoes it.
        val cloud = CloudStandIn().start().pointAppHere()
        try {
            val (ravi, sita) = seedStudents(app)
            // A 400×200 solid blue JPEG, twice as wide as it is tall.
            val jpeg = ByteArrayOutputStream().also {
                Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }.toByteArray()
            // Only r1.jpg is stored, so the second URL below points at a file that does not exist.
            cloud.putFile("student-photos/r1.jpg", jpeg, "image/jpeg")
            runBlocking {
                // Creates stream 1 so both students can be moved into it.
                app.database.openHelper.writableDatabase.execSQL("INSERT INTO streams (id, name, courseId) VALUES (1, 'Science', 0)")
                // Sita's photo is not in the cloud store: she is skipped.
                listOf(ravi to "r1.jpg", sita to "gone.jpg").forEach { (id, name) ->
                    val url = "${cloud.baseUrl}/storage/v1/object/public/student-photos/$name"
                    // Each photoUri points at the server's public object path for that file name.
                    app.studentRepository.updateStudent(app.studentRepository.getById(id)!!.copy(streamId = 1, photoUri = url))
                }
            }
            rule.startApp(app)
            rule.openFromDrawer("Passport photos")
            rule.waitFor(hasText("Pick a class or stream to size its ID photos"))
            rule.onNodeWithText("Class").performClick()
            rule.onNodeWithText("XI").performClick()
            rule.onNodeWithText("Stream").performClick()
            rule.onNodeWithText("Science").performClick()
            // Downloading and cropping are given up to 30 seconds.
            rule.waitFor(hasText("1 photo(s) ready", substring = true), 30_000)
            // The missing photo is reported by roll and name while the other photo still loads.
            rule.onNodeWithText("Roll 2 Sita Devi: photo not loaded", substring = true).assertExists()
            rule.screenshot("passport-photos")
            // The adjust dialog draws the wide photo as its crop box maps it: fitted to the width and
            // centred, so the band above it shows no photo.
            rule.onNodeWithContentDescription("Photo of", substring = true).performClick()
            // The hint's window bounds give a point just above where the photo is drawn.
            val hint = rule.onNodeWithText("Drag the box", substring = true).fetchSemanticsNode().boundsInWindow
            rule.runOnUiThread {
                // Draws the dialog's decor view into a bitmap so real pixels can be read.
                val view = ShadowDialog.getLatestDialog().window!!.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                // Samples 18 dp below the hint's bottom edge, converted to pixels with the display
                // density.
                val top = shot.getPixel(hint.center.x.toInt(), (hint.bottom + 18 * app.resources.displayMetrics.density).toInt())
                // Blue not exceeding red by 40 or more means this pixel is not the blue photo; a
                // failure shows the colour in hex.
                assertTrue(Integer.toHexString(top), Color.blue(top) < Color.red(top) + 40)
            }
            rule.onNodeWithText("Cancel").performClick()
            // The export count covers only the one photo that loaded.
            rule.onNodeWithText("Export all (1)").performClick()
            rule.onNodeWithText("Save").performClick()
            rule.waitFor(hasText("1 photo(s) saved to the ERP.", substring = true))
            // The export is shared as a zip.
            val zip = rule.nextShared(app)
            assertEquals("application/zip", zip.type)
            // The zip holds only the student whose photo loaded, named by roll and then the
            // upper-cased name.
            ZipFile(File(app.cacheDir, "exports/Photos_XI_Science.zip")).use { z ->
                assertEquals(listOf("1-RAVI KUMAR.jpg"), z.entries().toList().map { it.name })
            }
            // Saving sets photoUri to a local file URI, whose path is decoded to check the image
            // size.
            val saved = BitmapFactory.decodeFile(URI(runBlocking { app.studentRepository.getById(ravi)!!.photoUri }).path)
            // The saved image has the passport output size, not the 400×200 of the source.
            assertEquals(PassportCrop.OUT_W to PassportCrop.OUT_H, saved.width to saved.height)
        } finally {
            cloud.unpointApp()
            cloud.stop()
        }
    }

    @Test fun photoModeTakesTheMissingPhotosOneAfterAnother() {
        val (ravi, sita) = seedStudents(app)
        val nav = rule.startApp(app)
        // Photo mode is reached by route on the UI thread, with no drawer step.
        rule.runOnUiThread { nav.navigate("photo_mode") }
        // Two students lack a photo.
        rule.waitFor(hasText("2 student(s) without a photo"))
        // Old Boy has passed out and is not listed; Ravi (roll 1) comes first.
        rule.onNodeWithText("Ravi Kumar").assertExists()
        // Skipping moves on to the next student without saving anything.
        rule.onNodeWithText("Skip").performClick()
        rule.waitFor(hasText("Sita Devi"))

        rule.onNodeWithText("Take photo").performClick()
        val activity = shadowOf(rule.activity)
        // The camera launch is recorded by the shadow instead of opening a camera app.
        val asked = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        val shot = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888)
        // Returns a 40×50 bitmap in the "data" extra, the thumbnail form of an image-capture
        // result.
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
        // The count drops to one once the photo is stored.
        rule.waitFor(hasText("1 student(s) without a photo"))
        val photo = runBlocking { app.studentRepository.getById(sita)!!.photoUri }!!
        // The photo was written to a non-empty file.
        assertTrue(File(URI(photo)).length() > 0)
        // The skipped student still has no photo.
        assertEquals(null, runBlocking { app.studentRepository.getById(ravi)!!.photoUri })
        // The skipped student is not offered again, so the round ends.
        rule.waitFor(hasText("No more students in this round"))
    }

    @Test fun recycleBinRestoresADeletedPayment() {
        val (ravi, sita) = seedStudents(app)
        runBlocking {
            // 3000 and 1000 are paid on two dates.
            app.feeRepository.addPayment(ravi, "B1", "2026-07-01", 3000.0, "")
            app.feeRepository.addPayment(ravi, "B2", "2026-08-01", 1000.0, "")
            val b1 = app.feeRepository.observePayments(ravi).first().single { it.billNo == "B1" }
            // Deleting B1 sends it to the recycle bin.
            app.feeRepository.deletePayment(b1.id)
            val e = ContactLogEntity(studentId = sita, contactDate = "2026-12-01", reason = "Called father")
            app.contactLogRepository.save(e)
            // A contact log entry is saved and then deleted by its uid.
            app.contactLogRepository.delete(e.uid)
        }
        rule.startApp(app)
        rule.openFromDrawer("Recycle bin")
        // Dates stored as 2026-07-01 are shown as 01-07-2026.
        rule.waitFor(hasText("Bill B1  •  ₹3000  •  01-07-2026"))
        // The deleted contact entry is listed as a phone call with its reason.
        rule.onNodeWithText("Phone call  •  01-12-2026  •  Called father").assertExists()
        rule.screenshot("recycle-bin")
        // Takes the first Restore button, which this test expects to belong to the payment row.
        rule.onAllNodes(hasText("Restore"))[0].performClick()
        // The payment leaves the bin once it is restored.
        rule.waitGone(hasText("Bill B1  •  ₹3000  •  01-07-2026"))
        // Sorted so the check does not depend on the order in which payments are returned.
        assertEquals(listOf("B1", "B2"), runBlocking { app.feeRepository.observePayments(ravi).first().map { it.billNo }.sorted() })
    }
}
