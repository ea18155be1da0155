/*
 * Renders a certificate or letter page as a JPEG image (A4 at 150 dpi) in the cache exports folder,
 * drawn exactly as the PDF page.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.net.Uri

/** JPG version of [DocPdf.CertificatePrint]. */
object CertificateRender {

    /** The .jpg Uri, or null when it could not be written. */
    fun write(context: Context, c: DocPdf.CertificatePrint): Uri? = DocPdf.certificatePage(c).jpg(context)
}
