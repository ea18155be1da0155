/*
 * The pre-filled admission form as a PDF File, for the print button of the admission form screen
 * (printing needs a file, sharing a Uri). The layout is DocPdf's admission form.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import java.io.File

/** Admission form PDF files for printing. */
object AdmissionFormPdf {

    /**
     * Writes [print] to the cache exports folder and returns the file.
     * @throws IllegalStateException when the form has no blocks or the file cannot be written.
     */
    internal fun file(context: Context, print: DocPdf.AdmissionFormPrint): File =
        DocPdf.admissionFormFile(context, print) ?: throw IllegalStateException("the PDF could not be written")
}
