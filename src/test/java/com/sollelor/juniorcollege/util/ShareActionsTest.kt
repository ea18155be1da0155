/*
 * Share and contact actions start the intents other apps answer: PDFs go out as content:// Uris
 * with read permission, WhatsApp and SMS open on the normalised number.
 */
package com.sollelor.juniorcollege.util

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test calls one sharing or contact helper with the Robolectric Application, then takes the
 * intent it started from the shadowed Application, so every assertion sees exactly what the helper
 * launched. Share helpers are checked through the chooser. The send intent travels inside the
 * chooser as EXTRA_INTENT, and the shared file is found again in the cache folder "exports" by the
 * Uri's last path segment. clearFileProviderRoots runs before every test.
 */
@RunWith(RobolectricTestRunner::class)
class ShareActionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun freshRoots() = clearFileProviderRoots()

    @Test fun textReportIsSharedAsPdfContentUri() {
        // Builds 120 lines, each padded with dots to 100 characters, so the report cannot fit on
        // one page; the page count asserted below is 3.
        PdfExporter.exportAndShare(app, "at_risk_students", (1..120).joinToString("\n") { "Row $it".padEnd(100, '.') }, true)
        // nextStartedActivity returns the next intent started on the shadowed Application and
        // removes it from the queue.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Assumes the provider Uri ends in the file's own name inside cacheDir/exports; PDFBox
        // opens that file and use closes it after counting pages.
        val pages = org.apache.pdfbox.pdmodel.PDDocument.load(java.io.File(app.cacheDir, "exports/" + uri.lastPathSegment)).use { it.numberOfPages }
        assertEquals(3, pages)
    }

    @Test fun rankCardsPageIsSavedAsHtmlAndShared() {
        ResultPrint.shareHtml(app, "RankCards-Half Yearly", "<html><body>Rank 1</body></html>")
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/html", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("<html><body>Rank 1</body></html>", java.io.File(app.cacheDir, "exports/" + uri.lastPathSegment).readText())
    }

    @Test fun whatsAppOpensOnTheNormalisedNumberAndRefusesJunk() {
        // Stripping the plus, the space and the dash leaves 919876543210, the phone parameter
        // checked below. The ampersand in the text must survive query encoding rather than split
        // the query.
        assertTrue(ContactActions.openWhatsApp(app, "+91 98765-43210", "Hello & bye"))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("919876543210", i.data!!.getQueryParameter("phone"))
        assertEquals("Hello & bye", i.data!!.getQueryParameter("text"))
        // A five-digit number is refused: the call returns false and starts no intent, as the null
        // next activity confirms.
        assertFalse(ContactActions.openWhatsApp(app, "12345", "x"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun smsAndDialUseTheTidiedNumber() {
        // The leading 0 is dropped, so 09876543210 becomes smsto:9876543210.
        assertTrue(ContactActions.sendSms(app, "09876543210", "Fee due"))
        val sms = shadowOf(app).nextStartedActivity
        assertEquals("smsto:9876543210", sms.dataString)
        assertEquals("Fee due", sms.getStringExtra("sms_body"))
        ContactActions.call(app, "+91 98765 43210")
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
    }
}
