/*
 * One subject's entry on the student marks screen (marks and "out of" as typed, absent), the
 * number form its view model shows, and the two ways the screen hands a mark sheet on: a table PDF
 * with a totals row and a signature line, or plain text, each through the share sheet.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.widget.Toast
import com.sollelor.juniorcollege.util.A4_W
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.buildPdf
import com.sollelor.juniorcollege.util.centred
import com.sollelor.juniorcollege.util.table
import com.sollelor.juniorcollege.util.textPaint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What is typed for one subject: [marks] and [max] as text, and whether the student was [absent]. */
data class MarkInput(val marks: String = "", val max: String = "", val absent: Boolean = false)

/** This number without a trailing ".0", as [trimNum] writes it. */
fun Double.trimNum(): String = trimNum(this)

/**
 * A one-page A4 PDF: [collegeName] and [title] centred, the [meta] lines, a table of [columns]
 * (heading to relative width) holding [rows] and the bold [totalsRow], and [signature] at the
 * foot; saved as [fileBaseName] and offered through the share sheet (a toast when it fails).
 */
suspend fun exportPdfAndShare(
    context: Context, collegeName: String, title: String, meta: List<String>,
    columns: List<Pair<String, Float>>, rows: List<List<String>>, totalsRow: List<String>,
    signature: String, fileBaseName: String,
) {
    val uri = withContext(Dispatchers.IO) {
        buildPdf(context, fileBaseName) { pages ->
            val c = pages.newPage()
            val m = 40f
            var y = 50f
            c.centred(collegeName.uppercase(), A4_W / 2f, y, textPaint(15f, bold = true), A4_W - 2 * m); y += 20f
            c.centred(title, A4_W / 2f, y, textPaint(12f, bold = true), A4_W - 2 * m); y += 24f
            meta.forEach { c.drawText(it, m, y, textPaint(10.5f)); y += 15f }
            val sum = columns.sumOf { it.second.toDouble() }.toFloat()
            val widths = columns.map { (A4_W - 2 * m) * it.second / sum }
            y = c.table(m, y + 6f, widths, columns.map { it.first }, rows + listOf(totalsRow), 10f,
                setOf(0), 2, setOf(rows.size))
            c.drawText(signature, A4_W - m, y + 70f, textPaint(11f, bold = true, align = Paint.Align.RIGHT))
        }
    }
    if (uri != null) PdfExporter.sharePdf(context, uri)
    else Toast.makeText(context, "Could not build the PDF", Toast.LENGTH_SHORT).show()
}

/** Offers [text] as plain text through the share sheet, with [title] as its subject. */
fun shareAsText(ctx: Context, title: String, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
