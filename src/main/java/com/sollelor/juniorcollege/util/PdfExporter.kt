/*
 * Shares PDFs, and turns fixed-width report text into one: exportAndShare lays the text out in a
 * monospace type sized so that the longest line fits the page (A4 portrait or landscape), continues
 * on new pages as needed, saves the PDF in the cache exports folder and opens the share sheet.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** PDF sharing and plain-text PDF export. */
object PdfExporter {

    /** Opens the share sheet for the PDF at [uri] (a FileProvider Uri) with read access for the receiver. */
    fun sharePdf(context: Context, uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Share PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Renders [text] as a monospace PDF named after [baseName] and shares it; a toast tells of a failure. */
    fun exportAndShare(context: Context, baseName: String, text: String, landscape: Boolean = false) {
        val uri = textPdf(context, baseName, text, landscape)
        if (uri != null) sharePdf(context, uri)
        else Toast.makeText(context, "Could not build the PDF", Toast.LENGTH_SHORT).show()
    }

    /** The PDF of [text]: type at most 10 pt, smaller when the longest line needs it; null when the text is blank or writing fails. */
    internal fun textPdf(context: Context, baseName: String, text: String, landscape: Boolean): Uri? {
        if (text.isBlank()) return null
        val lines = text.trimEnd().lines()
        val pw = if (landscape) A4_H else A4_W; val ph = if (landscape) A4_W else A4_H
        val m = 28f
        val probe = textPaint(10f, mono = true)
        val longest = lines.maxOf { probe.measureText(it) }
        val size = if (longest > pw - 2 * m) 10f * (pw - 2 * m) / longest else 10f
        val paint = textPaint(size, mono = true)
        val lineH = size * 1.3f
        val perPage = ((ph - 2 * m - 14f) / lineH).toInt().coerceAtLeast(1)
        return buildPdf(context, baseName, pw, ph) { pages ->
            lines.chunked(perPage).forEach { chunk ->
                val c = pages.newPage()
                var y = m + size
                chunk.forEach { c.drawText(it, m, y, paint); y += lineH }
                c.drawText("Page ${pages.count}", pw - m, ph - 14f, textPaint(8f, align = android.graphics.Paint.Align.RIGHT))
            }
        }
    }
}
