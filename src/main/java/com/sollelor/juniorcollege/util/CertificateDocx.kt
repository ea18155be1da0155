/*
 * Writes a certificate or letter page as a Word (.docx) file in the cache exports folder, with the
 * same texts and order as the PDF page.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.net.Uri

/** Word version of [DocPdf.CertificatePrint]. */
object CertificateDocx {

    /** The .docx Uri, or null when it could not be written. */
    fun write(context: Context, c: DocPdf.CertificatePrint): Uri? = DocPdf.certificatePage(c).docx(context)
}
