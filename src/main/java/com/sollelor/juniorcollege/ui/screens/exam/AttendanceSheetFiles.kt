/*
 * Files of the exam-hall attendance sheets (ExamAttendanceSheet.Doc): a PDF with each sheet on its
 * own A4 page(s) - college, exam, stream and subject lines, the date and F.M line on theory sheets,
 * then the six-column student table with room to sign - and the same sheets as Excel workbooks.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Context
import android.net.Uri
import com.sollelor.juniorcollege.util.A4_H
import com.sollelor.juniorcollege.util.A4_W
import com.sollelor.juniorcollege.util.ExamAttendanceSheet
import com.sollelor.juniorcollege.util.buildPdf
import com.sollelor.juniorcollege.util.centred
import com.sollelor.juniorcollege.util.table
import com.sollelor.juniorcollege.util.tableRowHeight
import com.sollelor.juniorcollege.util.textPaint

/** The attendance (or practical) sheets as a PDF for printing; null when there are no sheets or writing fails. */
internal fun buildPdfUri(context: Context, doc: ExamAttendanceSheet.Doc): Uri? {
    if (doc.sheets.isEmpty()) return null
    val widths = if (doc.practical) listOf(35f, 80f, 90f, 140f, 100f, 70f) else listOf(35f, 70f, 170f, 110f, 60f, 70f)
    val left = setOf(ExamAttendanceSheet.nameColumn(doc))
    val size = 11f
    return buildPdf(context, "attendance_" + doc.examName) { pages ->
        doc.sheets.forEach { s ->
            var i = 0
            do {
                val c = pages.newPage()
                val cx = A4_W / 2f
                var y = 44f
                val first = if (doc.practical) doc.examName else doc.collegeName
                val second = if (doc.practical) doc.collegeName else doc.examName
                c.centred(first.uppercase(), cx, y, textPaint(15f, bold = true), A4_W - 80f); y += 18f
                c.centred(second.uppercase(), cx, y, textPaint(12f, bold = true), A4_W - 80f); y += 16f
                c.centred(s.streamLine, cx, y, textPaint(11f, bold = true), A4_W - 80f); y += 15f
                c.centred("Subject: ${s.subject}", cx, y, textPaint(11f, bold = true), A4_W - 80f); y += 20f
                if (!doc.practical) {
                    c.drawText(ExamAttendanceSheet.dateText(s), 40f, y, textPaint(11f))
                    c.drawText(ExamAttendanceSheet.fmText(s), A4_W - 40f, y, textPaint(11f, align = android.graphics.Paint.Align.RIGHT))
                    y += 14f
                }
                y += 6f
                val take = ((A4_H - 50f - y) / tableRowHeight(size) - 2).toInt().coerceAtLeast(1)
                val part = s.students.drop(i).take(take)
                val rows = part.mapIndexed { k, p -> ExamAttendanceSheet.cells(doc, i + k, p) }
                c.table(40f, y, widths, ExamAttendanceSheet.columns(doc), rows, size, left, 1)
                i += part.size
            } while (i < s.students.size)
        }
    }
}

/** The attendance sheets as an .xlsx in the cache exports folder. */
internal fun buildWorkbookUri(context: Context, doc: ExamAttendanceSheet.Doc, base: String): Uri =
    ExamAttendanceSheet.writeXlsx(context, doc, base)

/** The practical batch sheets as an .xlsx in the cache exports folder. */
internal fun buildPracticalWorkbookUri(context: Context, doc: ExamAttendanceSheet.Doc): Uri =
    ExamAttendanceSheet.writeXlsx(context, doc, "practical_batches")
