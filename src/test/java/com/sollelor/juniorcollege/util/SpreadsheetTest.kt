/*
 * Workbooks written by SimpleXlsx through the app's calls unzip into one worksheet per sheet with
 * the expected rows, merged title cells and frozen header.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.ui.screens.reports.writeMarksShareable
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test writes a workbook through an app helper, then unzips the xlsx that the returned Uri
 * names from the cache "exports" folder and checks the raw XML parts as text. Sheet layout is
 * checked by counting row elements, by looking for merge and freeze markup and by finding sheet
 * names in workbook.xml.
 */
@RunWith(RobolectricTestRunner::class)
class SpreadsheetTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun freshRoots() = clearFileProviderRoots()

    /**
     * Maps each zip entry name to its whole content decoded as UTF-8, so worksheets and
     * workbook.xml can be searched as strings.
     */
    private fun parts(uri: android.net.Uri): Map<String, String> =
        ZipFile(File(File(ctx.cacheDir, "exports"), uri.lastPathSegment!!)).use { z ->
            z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() }
        }

    @Test fun attendanceSheetsWorkbookHasASheetPerSubjectWithStudentRows() {
        // The ampersand in a student name checks that cell text is XML-escaped.
        val kids = listOf(ExamAttendanceSheet.Student("1", "Asha & Co"), ExamAttendanceSheet.Student("2", "Bina"))
        val doc = ExamAttendanceSheet.Doc("Test College", "Half Yearly", listOf(
            ExamAttendanceSheet.Sheet("Sci-English", "XI Science", "English", "", "100", kids),
            ExamAttendanceSheet.Sheet("Sci-Physics", "XI Science", "Physics", "2025-03-03", "70", kids.take(1)),
        ))
        val p = parts(ExamAttendanceSheet.writeXlsx(ctx, doc, "attendance"))
        val s1 = p.getValue("xl/worksheets/sheet1.xml")
        // 4 titles, date/F.M, spacer, header, then one row per student.
        assertEquals(9, Regex("<row ").findAll(s1).count())
        // The second sheet has one student, so 7 fixed rows plus 1 gives 8.
        assertEquals(8, Regex("<row ").findAll(p.getValue("xl/worksheets/sheet2.xml")).count())
        assertTrue(s1.contains("Asha &amp; Co"))
        assertTrue(s1.contains("""<mergeCell ref="D5:F5"/>"""))
        // A ySplit of 7 freezes the first 7 rows, down to and including the header row.
        assertTrue(s1.contains("""ySplit="7""""))
        assertTrue(p.getValue("xl/workbook.xml").contains("""name="Sci-Physics""""))
    }

    @Test fun marksWorkbookGoesToTheExportsFolderAndNothingIsWrittenForNoSheets() = runBlocking {
        val sheet = SimpleXlsx.Sheet(name = "Summary", rows = listOf(
            SimpleXlsx.Row(listOf(SimpleXlsx.Cell("Roll", 5), SimpleXlsx.Cell("Marks", 5))),
            SimpleXlsx.Row(listOf(SimpleXlsx.Cell("007", 6), SimpleXlsx.Cell("45.5", 7)))))
        // writeMarksShareable returns a function that is run here with the runBlocking scope and
        // yields the workbook Uri, or null.
        val uri = writeMarksShareable(ctx, arrayListOf(sheet), "marks")(this)!!
        val s = parts(uri).getValue("xl/worksheets/sheet1.xml")
        assertTrue(s.contains("<v>45.5</v>"))
        // The text 007 is kept as a preserved inline string so its leading zeros stay, while 45.5
        // is written as a number value.
        assertTrue(s.contains("<t xml:space=\"preserve\">007</t>"))
        // With no sheets the function yields null instead of a Uri.
        assertNull(writeMarksShareable(ctx, arrayListOf(), "none")(this))
    }
}
