/*
 * Lays out the fee collection report as fixed-width text for a PDF page, and shares such text as a
 * PDF from the cache exports folder.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.widget.Toast
import com.sollelor.juniorcollege.util.PdfExporter

/** The fee collection report's printable text. */
object PdfComposer {
    /** [title], [period], then the [modeRows] and [collectors] breakdowns with their totals. */
    fun compose(title: String, period: String, modeRows: List<ModeRow>, collectors: List<ModeRow>): String = buildString {
        appendLine(title.uppercase())
        appendLine(period)
        appendLine()
        appendLine("TOTAL: ${money(modeRows.sumOf { it.total })}   Students: ${modeRows.sumOf { it.students }}")
        appendLine()
        appendLine("By mode")
        modeRows.forEach { appendLine("  ${it.mode.padEnd(20)} ${"${it.students}".padStart(5)}  ${money(it.total)}") }
        appendLine()
        appendLine("By day")
        collectors.forEach { appendLine("  ${it.name.padEnd(20)} ${"${it.students}".padStart(5)}  ${money(it.total)}") }
    }
}

/** Renders [text] as a PDF named after [fileName] (in the cache [folder]) and opens the share sheet. */
fun sharePdf(context: Context, folder: String, fileName: String, text: String) {
    val uri = PdfExporter.textPdf(context, fileName.substringBeforeLast('.'), text, false)
    if (uri != null) PdfExporter.sharePdf(context, uri)
    else Toast.makeText(context, "Could not build the PDF", Toast.LENGTH_SHORT).show()
}
