/*
 * Builds the invigilation PDF off the main thread and shares it, or shows a toast when no file
 * could be made.
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Context
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.InvigilationCountEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.util.PdfExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun shareInvigilationPdf(
  app: SollelorApp,
  context: Context,
  examName: String,
  duties: List<InvigilationDutyEntity>,
  counts: List<InvigilationCountEntity>,
) {
  // Uses a default name when the first stored college details, or their name, are null.
  val college = app.masterRepository.collegeDetails().first()?.name
    ?: "EXAMPLE ACADEMY"
  val uri = withContext(Dispatchers.IO) {
    invigilationUri(context, college, examName, duties, counts)
  }
  if (uri != null) PdfExporter.sharePdf(context, uri) else toast(context, "Could not build the PDF")
}
