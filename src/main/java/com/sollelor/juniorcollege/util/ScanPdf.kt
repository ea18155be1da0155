/*
 * Turns a camera photo into a one-page A4 PDF and returns its bytes. The photo is first reduced to
 * JPEG bytes by ImageShrink and decoded into a bitmap. The bitmap is then scaled to fit inside
 * margins, centred on a white page, and written out. Any failure along the way yields null.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Builds a single-page PDF from a camera photo (A4, image fitted in margins).
 */
object ScanPdf {
    /** @return PDF bytes, or null on failure. */
    fun fromPhoto(context: Context, photo: Uri): ByteArray? {
        val jpeg = ImageShrink.toJpegBytes(context, photo, 1800, 75) ?: return null
        val bmp: Bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        return try {
            val doc = PdfDocument()
            // These are A4 dimensions in PDF points.
            val pageWidth = A4_W; val pageHeight = A4_H   // A4 @ 72dpi
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = doc.startPage(pageInfo)
            page.canvas.drawColor(Color.WHITE)

            val margin = 14f
            val areaW = pageWidth - 2 * margin
            val areaH = pageHeight - 2 * margin
            // The smaller ratio keeps the whole image inside the margins. A 1800×1350 image gives
            // 567/1800 = 0.315, so it is drawn 567×425.25 with its top at 208.4.
            val scale = minOf(areaW / bmp.width, areaH / bmp.height)
            val w = bmp.width * scale
            val h = bmp.height * scale
            val left = (pageWidth - w) / 2f
            val top = (pageHeight - h) / 2f
            page.canvas.drawBitmap(bmp, null, RectF(left, top, left + w, top + h), null)
            doc.finishPage(page)

            val out = ByteArrayOutputStream()
            doc.writeTo(out)
            doc.close()
            out.toByteArray()
        } catch (e: Exception) {
            null
        } finally {
            // The bitmap is recycled on both the success and failure paths, after drawing has
            // finished.
            bmp.recycle()
        }
    }
}
