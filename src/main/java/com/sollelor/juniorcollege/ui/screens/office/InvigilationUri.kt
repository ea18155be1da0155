/*
 * The invigilation duty chart as a PDF: one row per duty in date, sitting and room order, with each
 * invigilator's duty count so far beside the name.
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Context
import android.net.Uri
import com.sollelor.juniorcollege.data.local.entity.InvigilationCountEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.util.DocPdf

/** The duty chart of [examName] headed with [college]; null when there are no duties or no file could be written. */
internal fun invigilationUri(
  context: Context,
  college: String,
  examName: String,
  duties: List<InvigilationDutyEntity>,
  counts: List<InvigilationCountEntity>,
): Uri? {
  val done = counts.associate { it.staffId to it.duties }
  val rows = duties.sortedWith(compareBy({ it.date }, { it.session }, { it.roomName }))
    .mapIndexed { i, d ->
      listOf("${i + 1}", DocPdf.showDate(d.date), d.session, d.roomName, d.staffName, done[d.staffId]?.toString() ?: "")
    }
  return DocPdf.table(
    context,
    DocPdf.TablePrint(
      college, "Invigilation Duty Chart", examName,
      listOf("#", "Date", "Sitting", "Room", "Invigilator", "Duties"), rows,
      listOf(0.5f, 1.2f, 1f, 1.2f, 2.6f, 0.8f), setOf(4), false,
    ),
    "invigilation",
  )
}
