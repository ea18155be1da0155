/*
 * Reads the college details and admission settings once, prints the filled form values into a PDF,
 * then shares the file or sets an error message through the caller's state holders.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.repository.AdmissionSettingsRepository
import com.sollelor.juniorcollege.util.AdmissionFormSpec
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.PdfExporter

import kotlinx.coroutines.flow.first

/** Builds the admission form PDF for the enquiry and shares it, or reports an error. */
internal suspend fun exportAdmissionFormPdf(
    app: SollelorApp,
    context: Context,
    enquiry: EnquiryEntity,
    values: SnapshotStateMap<String, String>,
    isAdmin: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // first() takes only the current value of each flow, so the export uses a snapshot instead of
    // observing.
    val college = app.masterRepository.collegeDetails().first()
    val settings = app.admissionSettingsRepository.observe().first()
    // A missing session setting falls back to the repository default, so the title always shows a
    // session.
    val session = settings["session"] ?: AdmissionSettingsRepository.defaultSession()
    val file = DocPdf.admissionForm(
        context,
        DocPdf.AdmissionFormPrint(
            college?.name ?: "EXAMPLE ACADEMY",
            college?.address ?: "Example City",
            "COMMON ADMISSION FORM — $session",
            enquiry.studentName,
            AdmissionFormSpec.printBlocks(values, isAdmin),
        ),
    )
    // Busy is cleared before the branch, whether or not a file was produced.
    busy.value = false
    if (file != null) PdfExporter.sharePdf(context, file) else error.value = "Could not make the PDF"
}
