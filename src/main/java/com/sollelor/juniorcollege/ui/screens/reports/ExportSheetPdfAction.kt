/*
 * Returns a handler that does nothing for a null sheet and otherwise passes sheetText(s) to
 * PdfExporter.exportAndShare under the name result_sheet.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.compose.runtime.Composable
import com.sollelor.juniorcollege.util.PdfExporter

@Composable
fun ExportSheetPdfAction(
    s: ResultSheet?,
    context: Context
): () -> Unit = {
    if (s != null) PdfExporter.exportAndShare(context, "result_sheet", sheetText(s))
}
