/*
 * The app's PDF documents end in real files: each family, made through the app's own call on two or
 * more rows, is read back with PDFBox for its page count and page size; an empty list makes no file
 * (the invigilation chart then says so in a toast).
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.InvigilationCountEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.ui.screens.office.shareInvigilationPdf
import com.sollelor.juniorcollege.ui.screens.exam.buildPdfUri
import com.sollelor.juniorcollege.ui.screens.reports.RegisterBlock
import com.sollelor.juniorcollege.ui.screens.reports.registerTablePdf
import com.sollelor.juniorcollege.ui.screens.reports.reportCardsPdfUri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode gives real bitmap drawing and PNG encoding, which the scan test and the
 * certificate image test need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocPdfTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so it reads the context's current cache directory each time it is used.
     */
    private val exports get() = File(ctx.cacheDir, "exports")

    /**
     * Clears FileProvider's cached roots first, so Uris made in this test resolve under this
     * test's cache folder.
     */
    @Before fun freshRoots() = clearFileProviderRoots()

    /** The exported file behind a FileProvider Uri. */
    private fun fileOf(uri: Uri?): File {
        assertNotNull("no file was made", uri)
        // Exports must come back as content Uris from the app's own FileProvider authority, which
        // is the package name plus .fileprovider.
        assertEquals("content", uri!!.scheme)
        assertEquals("${ctx.packageName}.fileprovider", uri.authority)
        // The file is looked up by the Uri's last segment directly inside cache/exports, so this
        // only finds exports written flat in that folder.
        return File(exports, uri.lastPathSegment!!)
    }

    /** (page count, width and height of page 1 in points). */
    private fun pdf(uri: Uri?): Triple<Int, Int, Int> = PDDocument.load(fileOf(uri)).use {
        // Page sizes are in PDF points, and toInt drops any fraction. In these tests A4 portrait
        // reads as 595 by 842 and landscape as 842 by 595.
        val box = it.getPage(0).mediaBox
        Triple(it.numberOfPages, box.width.toInt(), box.height.toInt())
    }

    /**
     * Builds an admit card with two subject and exam date pairs.
     */
    private fun card(name: String) = DocPdf.AdmitCard(name, "Father $name", "Mother $name", "Female", "2008-04-02", null,
        listOf("English" to "2025-03-01", "Physics" to "2025-03-03"))

    @Test fun admitCardsPutTwoCardsOnEachA4Page() {
        val uri = DocPdf.admitCards(ctx, DocPdf.AdmitCardBatch("Test College", "Town", "Annual Exam", listOf(card("Asha"), card("Bina"), card("Chandra"))))
        // Three cards at two per page take two A4 pages.
        assertEquals(Triple(2, 595, 842), pdf(uri))
    }

    @Test fun emptyListsMakeNoFile() {
        // Each builder must return null for an empty list.
        assertNull(DocPdf.admitCards(ctx, DocPdf.AdmitCardBatch("C", "A", "E", emptyList())))
        assertNull(DocPdf.idCards(ctx, "C", "A", emptyList()))
        assertNull(DocPdf.yearReportCards(ctx, "C", "A", emptyList()))
        // The exports folder must also stay empty. orEmpty covers listFiles returning null when
        // the folder was never made.
        assertTrue(exports.listFiles().orEmpty().isEmpty())
    }

    @Test fun idCardsAreOneCardSizedPageEach() {
        val cards = listOf("Asha", "Bina").map { IdCardData(it, "F", "12", "2008-01-01", "Science", "Main Road", "9876543210", "2024", "2026", null) }
        // Each ID card gets its own 153 by 243 point page, so two cards make two pages.
        assertEquals(Triple(2, 153, 243), pdf(DocPdf.idCards(ctx, "Test College", "Town", cards)))
    }

    @Test fun meritCertificatesAreLandscapePages() {
        // The second certificate has a blank prize and still gets its own page.
        val certs = listOf(DocPdf.MeritCert("Asha", "XI Science", "Quiz", "First Prize", "2025-01-26"),
            DocPdf.MeritCert("Bina", "XI Arts", "Quiz", "", "2025-01-26"))
        // Two certificates make two landscape A4 pages.
        assertEquals(Triple(2, 842, 595), pdf(DocPdf.meritCertificates(ctx, "Test College", "Town", certs)))
    }

    @Test fun timeTableNoticeAndAdmissionFormAreA4() {
        val tt = DocPdf.TimeTableData("Test College", "Town", "Examination Time Table", "Half Yearly", "Science",
            listOf(DocPdf.TimeTableRow("2025-03-01", "Saturday", "English"), DocPdf.TimeTableRow("2025-03-03", "Monday", "Physics")))
        // Two exam rows fit on one A4 page.
        assertEquals(Triple(1, 595, 842), pdf(DocPdf.timeTable(ctx, tt)))
        val notice = DocPdf.StaffNoticePrint("Test College", "Town", "0661-22", "office@example.org", "7/2025", "2025-02-01",
            "All teaching staff", "Staff meeting", "A staff meeting will be held on Monday at 2 pm.\nAll must attend.", "A. Rao", "Principal")
        // Only the page count of the notice is checked.
        assertEquals(1, pdf(DocPdf.staffNotice(ctx, notice, true)).first)
        // Eighty field rows, split 40 and 40 into two blocks, push the form onto a second page.
        val rows = (1..80).map { "Field $it" to "Value $it" }
        val form = DocPdf.AdmissionFormPrint("Test College", "Town", "COMMON ADMISSION FORM", "Asha",
            listOf(DocPdf.FormBlock("Student", rows.take(40)), DocPdf.FormBlock("Parents", rows.drop(40))))
        assertEquals(2, pdf(DocPdf.admissionForm(ctx, form)).first)
    }

    /**
     * registerTablePdf returns a function, which is called with the runBlocking scope to make the
     * Uri.
     */
    @Test fun markRegisterTableRunsOverLandscapePages() = runBlocking {
        // Thirty eight-column rows overflow one landscape page onto a second.
        val rows = (1..30).map { listOf("$it", "Student $it", "50", "60", "110", "55.0", "Second", "Pass") }
        val reg = RegisterBlock("XI Science", listOf("Roll", "Name", "Eng", "Phy", "Total", "%", "Division", "Result"), listOf("Eng", "Phy"), rows, emptyList(), emptyList())
        val uri = registerTablePdf(ctx, "Test College", "Mark Register", reg, "register")(this)
        assertEquals(Triple(2, 842, 595), pdf(uri))
    }

    @Test fun reportCardsAndYearCardsAreOnePagePerStudent() = runBlocking {
        val rc = listOf("Asha", "Bina").map {
            // Physics is marked AB, so the card must print a non-numeric mark.
            DocPdf.ReportCard(it, "1", "XI Science", "F", null, listOf(Triple("English", "70", "100"), Triple("Physics", "AB", "100")),
                "70 / 200", "35.0%", "Third", "Pass", "2 / 2")
        }
        // Two report cards make one page each.
        assertEquals(2, pdf(reportCardsPdfUri(ctx, DocPdf.ReportCardBatch("Test College", "Town", "Half Yearly", rc))(this)).first)
        // Two students each get one English mark of 60 out of 100 in both exams. The marks map is
        // keyed by exam id and then by student id.
        val students = listOf(1L, 2L).map { YearReport.Student(it, "S$it", "$it", "F", "2008-01-01", null, "2024-25", 100, 90) }
        val exams = listOf(YearReport.Exam(10, "Unit 1", 33.0, 0.0), YearReport.Exam(11, "Half Yearly", 33.0, 0.0))
        val marks = exams.associate { e -> e.id to students.associate { s -> s.id to listOf(YearReport.Mark("English", 60.0, 100.0, false)) } }
        val cards = YearReport.build(students, "XI Science", exams, marks, emptyMap(), emptyMap())
        // The built year cards also print one page per student.
        assertEquals(2, pdf(DocPdf.yearReportCards(ctx, "Test College", "Town", cards)).first)
    }

    @Test fun invigilationChartIsSharedOrAToastSaysWhyNot() = runBlocking {
        // The cast holds because the Robolectric application here is SollelorApp.
        val app = ctx as SollelorApp
        // The duties are given out of date order. Only the page count and page size of the result
        // are checked.
        val duties = listOf(
            InvigilationDutyEntity(examName = "Half Yearly", date = "2025-03-03", session = "Morning", roomName = "R2", staffId = 2, staffName = "B. Sen"),
            InvigilationDutyEntity(examName = "Half Yearly", date = "2025-03-01", session = "Morning", roomName = "R1", staffId = 1, staffName = "A. Rao"))
        // Sharing starts a chooser activity. The send intent rides inside it as EXTRA_INTENT and
        // carries the PDF Uri as EXTRA_STREAM.
        shareInvigilationPdf(app, ctx, "Half Yearly", duties, listOf(InvigilationCountEntity(1, "A. Rao", 3)))
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals(Triple(1, 595, 842), pdf(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
        // With no duties, no PDF is made, no activity starts and a toast gives the reason.
        shareInvigilationPdf(app, ctx, "Half Yearly", emptyList(), emptyList())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Could not build the PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test fun attendanceSheetsStartEachSheetOnANewPage() {
        // Forty students fill more than one page, so sheet A takes two pages. Sheet B, with two
        // students, starts a third page.
        val many = (1..40).map { ExamAttendanceSheet.Student("$it", "Student $it") }
        val doc = ExamAttendanceSheet.Doc("Test College", "Half Yearly", listOf(
            ExamAttendanceSheet.Sheet("A", "XI Science", "English", "2025-03-01", "100", many),
            ExamAttendanceSheet.Sheet("B", "XI Science", "Physics", "", "70", many.take(2))))
        assertEquals(Triple(3, 595, 842), pdf(buildPdfUri(ctx, doc)))
    }

    @Test fun certificateComesAsPdfJpgAndWord() {
        val c = DocPdf.CertificatePrint("Test College", "Town, State", "Bonafide Certificate",
            "This is to certify that Asha is a bonafide student of this college.", "Town", "01-02-2025", true)
        // The same certificate goes through three writers. The PDF is checked for one A4 page, the
        // JPG for its pixel size and the Word file for its text.
        assertEquals(Triple(1, 595, 842), pdf(DocPdf.writeCertificate(ctx, c)))
        val jpg = javax.imageio.ImageIO.read(fileOf(CertificateRender.write(ctx, c)))
        assertEquals(1239, jpg.width)
        assertEquals(1754, jpg.height)
        // A .docx file is a zip archive whose body text lives in word/document.xml.
        val xml = java.util.zip.ZipFile(fileOf(CertificateDocx.write(ctx, c))).use { z ->
            z.getInputStream(z.getEntry("word/document.xml")).readBytes().decodeToString()
        }
        assertTrue(xml.contains("bonafide student of this college"))
    }

    @Test fun formalLetterInEachFormat() {
        val doc = Letters.experienceFormal("Test College", "Town, State", "Ms.", "Rita Das", "D/o", "R. Das", "5th June 1990",
            "Female", "Lecturer", "Physics", "XI", "1st July 2015", "31st March 2024")
        // The format string picks the output. PDF gives a one-page PDF and Word gives a .docx
        // file.
        assertEquals(1, pdf(FormalLetter.buildDocument(ctx, doc, "exp", FormalLetter.EXPERIENCE, "PDF", true)).first)
        val word = fileOf(FormalLetter.buildDocument(ctx, doc, "exp", FormalLetter.EXPERIENCE, "Word", false))
        assertTrue(word.name.endsWith(".docx"))
    }

    @Test fun scanPdfFitsAPhotoOnOnePage() {
        val photo = File(ctx.cacheDir, "photo.png")
        // A 400 by 300 solid blue PNG is written as the photo. PNG is lossless, so the quality
        // value of 100 has no effect.
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
        photo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // fromPhoto returns the PDF bytes directly, not a Uri, and returns null when the photo
        // file is missing.
        val bytes = ScanPdf.fromPhoto(ctx, Uri.fromFile(photo))
        assertEquals(1, PDDocument.load(bytes!!).use { it.numberOfPages })
        assertNull(ScanPdf.fromPhoto(ctx, Uri.fromFile(File(ctx.cacheDir, "missing.png"))))
    }
}
