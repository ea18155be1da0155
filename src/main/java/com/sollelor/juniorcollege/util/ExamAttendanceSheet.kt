/*
 * Builds exam-hall attendance sheets as Excel workbooks, with one worksheet per entry in a Doc,
 * and can then share the result. The practical flag on Doc drives every layout choice: which
 * columns and cell values are used, the order of the two top title rows, whether the date and F.M
 * row exists, and the column widths, merges and frozen rows. xlsxSheets turns each Sheet into rows
 * for SimpleXlsx. writeXlsx writes those rows to a cache file and returns a FileProvider URI,
 * which share can then pass to the system chooser.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate

/**
 * Builds the exam hall attendance sheet — one worksheet per (stream, subject),
 * each with the college + exam headers, the date and F.M fields and a
 * 6-column student table.
 */
object ExamAttendanceSheet {

    /** Theory columns. */
    val COLUMNS = listOf(
        "Sl No",
        "Roll Number",
        "Student Name",
        "Signature of Student",
        "Secured Marks",
        "Remarks",
    )

    /** Practical columns – board roll + registration, no marks. */
    val PRACTICAL_COLUMNS = listOf(
        "Sl No",
        "Board Roll Number",
        "Registration Number",
        "Student Name",
        "Signature of the Student",
        "Remarks",
    )

    /**
     * Each column list has six entries, matching the six values from cells and the six widths in
     * xlsxSheets.
     */
    fun columns(doc: Doc): List<String> =
        if (doc.practical) PRACTICAL_COLUMNS else COLUMNS

    /**
     * The serial number is the zero-based index plus one, so the first student shows 1. The last
     * blank strings leave the signature, marks and remarks columns empty for writing in by hand.
     */
    fun cells(doc: Doc, i: Int, p: Student): List<String> =
        if (doc.practical) listOf(
            (i + 1).toString(), p.boardRoll, p.registration, p.name, "", "",
        ) else listOf(
            (i + 1).toString(), p.rollNo, p.name, "", "", "",
        )

    /** Index of the Student Name column, used for text alignment. */
    fun nameColumn(doc: Doc): Int = if (doc.practical) 3 else 2

    /**
     * Title for practical sheets. From June onward the following year is used.
     */
    fun practicalTitle(): String {
        // If the month value is 6 or later, the year after the current one is shown; earlier
        // months keep the current year.
        val today = LocalDate.now()
        val year = today.year + if (today.monthValue >= 6) 1 else 0
        return "ANNUAL HIGHER SECONDARY EXAMINATION $year"
    }

    /**
     * A date that is blank or only whitespace becomes an underscore line to be filled in on paper.
     */
    fun dateText(s: Sheet): String =
        "Date: ${s.date.ifBlank { "____________" }}"

    fun fmText(s: Sheet): String =
        "F.M: ${s.fullMarks.ifBlank { "________" }}"

    /** One worksheet of the document — one stream × subject. */
    data class Sheet(
        val tabName: String,
        val streamLine: String,
        val subject: String,
        val date: String,
        val fullMarks: String,
        val students: List<Student>,
    )

    /** A student row on the sheet. Theory uses [rollNo]; practical uses [boardRoll] and [registration]. */
    data class Student(
        val rollNo: String,
        val name: String,
        val boardRoll: String = "",
        val registration: String = "",
    )

    /**
     * Setting practical changes the columns, puts the exam name above the college name, and drops
     * the date and F.M row.
     */
    data class Doc(
        val collegeName: String,
        val examName: String,
        val sheets: List<Sheet>,
        /** Practical sheet: practical columns, exam name first, no date / F.M line. */
        val practical: Boolean = false,
    )

    /** Builds one Excel worksheet per [Sheet] of the document. */
    fun xlsxSheets(doc: Doc): List<SimpleXlsx.Sheet> = doc.sheets.map { s ->
        fun cell(v: String, style: Int) = SimpleXlsx.Cell(v, style)
        /**
         * Title rows hold a single cell, which the merges list widens across columns A–F.
         */
        fun title(text: String, style: Int, h: Double) =
            SimpleXlsx.Row(listOf(cell(text, style)), h)

        /**
         * The row order is fixed because merges and freezeRows use absolute row numbers. Theory
         * sheets have titles on rows 1–4, date and F.M on 5, a spacer on 6 and the header on 7, so
         * 7 rows are frozen. Practical sheets have no date row, so the header falls on row 6.
         */
        val rows = ArrayList<SimpleXlsx.Row>()
        if (doc.practical) {
            rows.add(title(doc.examName.uppercase(), 1, 22.0))
            rows.add(title(doc.collegeName.uppercase(), 2, 18.0))
        } else {
            rows.add(title(doc.collegeName.uppercase(), 1, 22.0))
            rows.add(title(doc.examName.uppercase(), 2, 18.0))
        }
        rows.add(title(s.streamLine, 2, 18.0))
        rows.add(title("Subject: ${s.subject}", 2, 18.0))
        /**
         * The two nulls fill columns B and C, so the F.M cell lands in column D, where the D5:F5
         * merge begins.
         */
        if (!doc.practical) {
            // Date over columns A–C, F.M over columns D–F.
            rows.add(
                SimpleXlsx.Row(
                    listOf(
                        cell(dateText(s), 3), null, null,
                        cell(fmText(s), 4),
                    ),
                    18.0,
                ),
            )
        }
        rows.add(SimpleXlsx.Row(emptyList(), 6.0))
        rows.add(SimpleXlsx.Row(columns(doc).map { cell(it, 5) }, 30.0))
        s.students.forEachIndexed { i, stu ->
            val name = nameColumn(doc)
            rows.add(
                SimpleXlsx.Row(
                    cells(doc, i, stu).mapIndexed { col, v ->
                        val left = col == name || (col >= 3 && !doc.practical) || col >= 4
                        cell(v, if (left) 6 else 7)
                    },
                    24.0,
                ),
            )
        }
        SimpleXlsx.Sheet(
            name = s.tabName,
            widths = if (doc.practical) listOf(7.0, 18.0, 20.0, 30.0, 22.0, 14.0)
                else listOf(7.0, 14.0, 32.0, 22.0, 11.0, 14.0),
            rows = rows,
            // Title lines span A–F; theory sheets also merge the date and F.M cells.
            merges = if (doc.practical) listOf("A1:F1", "A2:F2", "A3:F3", "A4:F4")
                else listOf("A1:F1", "A2:F2", "A3:F3", "A4:F4", "A5:C5", "D5:F5"),
            freezeRows = if (doc.practical) 6 else 7,
        )
    }

    /** Writes the document as an .xlsx file in the cache and returns its provider URI. */
    fun writeXlsx(context: Context, doc: Doc, base: String): Uri {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The millisecond timestamp keeps repeated exports with the same base name from
        // overwriting each other.
        val file = File(dir, "${base}_${System.currentTimeMillis()}.xlsx")
        // use closes the stream even if writing throws.
        file.outputStream().use { SimpleXlsx.write(it, xlsxSheets(doc)) }
        // getUriForFile throws IllegalArgumentException if the file is not under a path configured
        // for the provider with this authority.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Hands a file to the system share sheet. */
    fun share(context: Context, uri: Uri, mime: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            // This grants the receiving app read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-Activity context.
        context.startActivity(
            Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
