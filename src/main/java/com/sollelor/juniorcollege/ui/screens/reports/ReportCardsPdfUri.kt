package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.net.Uri
import com.sollelor.juniorcollege.util.DocPdf
import kotlinx.coroutines.CoroutineScope

/** Prints the batch of report cards as a PDF. */
internal fun reportCardsPdfUri(context: Context, batch: DocPdf.ReportCardBatch): suspend CoroutineScope.() -> Uri? =
    { DocPdf.reportCards(context, batch) }
