/*
 * The pre-filled admission form as a PDF File, for the print button of the admission form screen
 * (printing needs a file, sharing a Uri). The layout is DocPdf's admission form.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.repository.AdmissionSettingsRepository
import java.io.File
import kotlinx.coroutines.flow.first

/** Admission form PDF files for printing. */
object AdmissionFormPdf {

    /**
     * Writes [print] to the cache exports folder and returns the file.
     * @throws IllegalStateException when the form has no blocks or the file cannot be written.
     */
    internal fun file(context: Context, print: DocPdf.AdmissionFormPrint): File =
        DocPdf.admissionFormFile(context, print) ?: throw IllegalStateException("the PDF could not be written")

    /**
     * The admission form of [enquiry] filled with [values] (the sections [isAdmin] sees), under the
     * college's name and the admission session, written as a PDF file.
     */
    suspend fun build(app: SollelorApp, enquiry: EnquiryEntity, values: Map<String, String>, isAdmin: Boolean): File {
        val college = app.masterRepository.collegeDetails().first()
        val session = app.admissionSettingsRepository.observe().first()["session"] ?: AdmissionSettingsRepository.defaultSession()
        return file(
            app,
            DocPdf.AdmissionFormPrint(
                college?.name ?: "EXAMPLE ACADEMY",
                college?.address ?: "Example City",
                "COMMON ADMISSION FORM — $session",
                enquiry.studentName,
                AdmissionFormSpec.printBlocks(values, isAdmin),
            ),
        )
    }
}
