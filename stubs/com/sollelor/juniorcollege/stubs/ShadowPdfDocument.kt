/*
 * Stands in for the native part of android.graphics.pdf.PdfDocument, which the Robolectric host
 * lacks (there every call fails with "document is closed!"). Each started page gets a Canvas over a
 * bitmap at twice the page's point size; finishing the page turns that bitmap into one image on a
 * page of a real PDF, written with PDFBox; writeTo saves the PDF. Registered with `shadows=` in
 * src/test/resources/robolectric.properties.
 */
package com.sollelor.juniorcollege.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric shadow of [PdfDocument]: pages drawn on bitmaps, saved as a real PDF. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {

    /** A page canvas over a bitmap, scaled so that drawing is in PDF points; it reports the page size. */
    private class PageCanvas(bitmap: Bitmap, private val w: Int, private val h: Int) : Canvas(bitmap) {
        override fun getWidth(): Int = w
        override fun getHeight(): Int = h
    }

    private val infos = ArrayList<PdfDocument.PageInfo>()
    private var pdf: PDDocument? = null
    private var current: PdfDocument.Page? = null
    private var currentBitmap: Bitmap? = null
    private var closed = false

    @Implementation
    protected fun __constructor__() {
        System.setProperty("java.awt.headless", "true")
        pdf = PDDocument()
    }

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bmp = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val canvas = PageCanvas(bmp, info.pageWidth, info.pageHeight)
        canvas.scale(SCALE.toFloat(), SCALE.toFloat())
        info.contentRect?.let {
            canvas.clipRect(it)
            canvas.translate(it.left.toFloat(), it.top.toFloat())
        }
        val ctor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        val page = ctor.newInstance(canvas, info)
        current = page
        currentBitmap = bmp
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        require(page === current) { "invalid page" }
        val bmp = currentBitmap!!
        val info = page.info
        val doc = pdf!!
        val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_RGB)
        val row = IntArray(bmp.width)
        for (y in 0 until bmp.height) {
            bmp.getPixels(row, 0, bmp.width, 0, y, bmp.width, 1)
            img.setRGB(0, y, bmp.width, 1, row, 0, bmp.width)
        }
        val pdPage = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
        doc.addPage(pdPage)
        val image = LosslessFactory.createFromImage(doc, img)
        PDPageContentStream(doc, pdPage).use {
            it.drawImage(image, 0f, 0f, info.pageWidth.toFloat(), info.pageHeight.toFloat())
        }
        bmp.recycle()
        // The finished page gives up its canvas, as on a device.
        PdfDocument.Page::class.java.getDeclaredField("mCanvas").apply { isAccessible = true }.set(page, null)
        infos += info
        current = null
        currentBitmap = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        pdf!!.save(out)
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = java.util.Collections.unmodifiableList(infos)

    @Implementation
    protected fun close() {
        if (closed) return
        closed = true
        currentBitmap?.recycle()
        pdf?.close()
    }

    @Implementation
    protected fun finalize() {
        close()
    }

    private companion object {
        /** Bitmap pixels per PDF point. */
        const val SCALE = 2
    }
}
