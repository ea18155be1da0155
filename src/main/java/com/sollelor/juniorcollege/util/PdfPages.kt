/*
 * Drawing kit shared by the app's PDF documents: a page sequence over android.graphics.pdf.PdfDocument
 * (A4 in points, portrait or landscape, or any card size) that is saved to the cache exports folder
 * and returned as a FileProvider Uri, plus text paints, word wrapping, centred and fitted text,
 * bordered tables and photo boxes.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.File

/** A4 width in PDF points. */
internal const val A4_W = 595
/** A4 height in PDF points. */
internal const val A4_H = 842

/** A growing PDF: pages of one size, drawn one after another, then saved. */
internal class PdfPages(val width: Int = A4_W, val height: Int = A4_H) {
    private val doc = PdfDocument()
    private var page: PdfDocument.Page? = null
    /** Pages started so far. */
    var count = 0
        private set

    /** Finishes the current page, starts a white one and returns its canvas. */
    fun newPage(): Canvas {
        page?.let { doc.finishPage(it) }
        count++
        val p = doc.startPage(PdfDocument.PageInfo.Builder(width, height, count).create())
        page = p
        p.canvas.drawColor(Color.WHITE)
        return p.canvas
    }

    /** Writes the pages to "[base]_<stamp>.pdf" in the exports folder; its Uri, or null (no file) on failure. */
    fun save(context: Context, base: String): Uri? {
        val file = saveFile(context, base) ?: return null
        return try { FileNames.uriFor(context, file) } catch (e: Exception) { file.delete(); null }
    }

    /** Like [save], giving the File. */
    fun saveFile(context: Context, base: String): File? {
        val file = FileNames.exportFile(context, base, "pdf")
        return try {
            page?.let { doc.finishPage(it) }
            page = null
            if (count == 0) return null
            file.outputStream().use { doc.writeTo(it) }
            file
        } catch (e: Exception) {
            file.delete()
            null
        } finally {
            doc.close()
        }
    }

    /** Drops the document without writing it. */
    fun discard() = doc.close()
}

/** Runs [draw] on a new [PdfPages] and saves it; any exception gives null and no file. */
internal fun buildPdf(context: Context, base: String, width: Int = A4_W, height: Int = A4_H, draw: (PdfPages) -> Unit): Uri? {
    val pages = try { PdfPages(width, height) } catch (e: Exception) { return null }
    return try {
        draw(pages)
        pages.save(context, base)
    } catch (e: Exception) {
        pages.discard()
        null
    }
}

/** A text paint: [size] points, bold or not, aligned, monospace on request. */
internal fun textPaint(size: Float, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT, color: Int = Color.BLACK, mono: Boolean = false) =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        textAlign = align
        this.color = color
        typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

/** A stroke paint of [width] points. */
internal fun linePaint(width: Float = 0.8f, color: Int = Color.BLACK) =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = width; this.color = color }

/** A fill paint. */
internal fun fillPaint(color: Int) = Paint().apply { style = Paint.Style.FILL; this.color = color }

/** Splits [text] into lines no wider than [maxWidth]; explicit line breaks are kept, long words are cut. */
internal fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
    val out = ArrayList<String>()
    for (para in text.split('\n')) {
        var line = ""
        for (word in para.split(' ').filter { it.isNotEmpty() }) {
            val tryLine = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(tryLine) <= maxWidth) { line = tryLine; continue }
            if (line.isNotEmpty()) out += line
            var w = word
            while (paint.measureText(w) > maxWidth && w.length > 1) {
                val n = paint.breakText(w, true, maxWidth, null).coerceAtLeast(1)
                out += w.substring(0, n); w = w.substring(n)
            }
            line = w
        }
        out += line
    }
    return out
}

/** [text] cut with "…" to fit [maxWidth]. */
internal fun fit(text: String, paint: Paint, maxWidth: Float): String {
    if (paint.measureText(text) <= maxWidth) return text
    var n = paint.breakText(text, true, maxWidth - paint.measureText("…"), null)
    if (n < 0) n = 0
    return text.take(n) + "…"
}

/** Draws wrapped [text] from baseline [y] between [x] and x + [width]; returns the baseline after the last line. */
internal fun Canvas.paragraph(text: String, x: Float, y: Float, width: Float, paint: Paint, lineHeight: Float = paint.textSize * 1.45f): Float {
    var yy = y
    for (line in wrap(text, paint, width)) {
        val lx = when (paint.textAlign) { Paint.Align.CENTER -> x + width / 2; Paint.Align.RIGHT -> x + width; else -> x }
        drawText(line, lx, yy, paint)
        yy += lineHeight
    }
    return yy
}

/** Draws [text] centred on [cx], shrunk to fit [maxWidth] when wider. */
internal fun Canvas.centred(text: String, cx: Float, y: Float, paint: Paint, maxWidth: Float = Float.MAX_VALUE) {
    val p = Paint(paint).apply { textAlign = Paint.Align.CENTER }
    val w = p.measureText(text)
    if (w > maxWidth) p.textSize = p.textSize * maxWidth / w
    drawText(text, cx, y, p)
}

/** The college heading: name, address and a double rule, centred over [width]; returns the y below it. */
internal fun Canvas.collegeHeader(name: String, address: String, width: Float, top: Float = 50f, margin: Float = 40f, extra: String = ""): Float {
    var y = top
    centred(name.uppercase(), width / 2, y, textPaint(18f, bold = true), width - 2 * margin)
    y += 18f
    if (address.isNotBlank()) { centred(address, width / 2, y, textPaint(10.5f), width - 2 * margin); y += 14f }
    if (extra.isNotBlank()) { centred(extra, width / 2, y, textPaint(9.5f), width - 2 * margin); y += 13f }
    y += 2f
    drawLine(margin, y, width - margin, y, linePaint(1.6f))
    drawLine(margin, y + 3f, width - margin, y + 3f, linePaint(0.6f))
    return y + 22f
}

/**
 * Draws a bordered table with its top at [top]: [widths] are column widths in points, [header]
 * is drawn bold on grey (up to two lines a cell), [leftCols] are left-aligned (others centred). Cells wrap up to
 * [maxLines] lines. Returns the y below the table.
 */
internal fun Canvas.table(
    x: Float, top: Float, widths: List<Float>, header: List<String>?, rows: List<List<String>>,
    size: Float = 10f, leftCols: Set<Int> = emptySet(), maxLines: Int = 2, boldRows: Set<Int> = emptySet(),
): Float {
    var y = top
    val body = textPaint(size)
    val bold = textPaint(size, bold = true)
    val border = linePaint(0.6f)
    val pad = 3f
    fun drawRow(cells: List<String>, paint: Paint, fill: Int?, lineCap: Int = maxLines) {
        val lines = widths.indices.map { c -> wrap(cells.getOrElse(c) { "" }, paint, widths[c] - 2 * pad).take(lineCap).ifEmpty { listOf("") } }
        val h = (lines.maxOf { it.size } * size * 1.25f) + 2 * pad + 2f
        var cx = x
        widths.forEachIndexed { c, w ->
            if (fill != null) drawRect(cx, y, cx + w, y + h, fillPaint(fill))
            drawRect(cx, y, cx + w, y + h, border)
            var ly = y + pad + size
            lines[c].forEach { line ->
                val t = fit(line, paint, w - 2 * pad)
                if (c in leftCols) drawText(t, cx + pad, ly, paint)
                else drawText(t, cx + w / 2 - paint.measureText(t) / 2, ly, paint)
                ly += size * 1.25f
            }
            cx += w
        }
        y += h
    }
    // Header cells may take two lines even when body cells take one.
    if (header != null) drawRow(header, bold, Color.rgb(225, 225, 225), maxOf(2, maxLines))
    rows.forEachIndexed { i, r -> drawRow(r, if (i in boldRows) bold else body, null) }
    return y
}

/** The height [table] would take for [rows] (without a header). */
internal fun tableRowHeight(size: Float): Float = size * 1.25f + 8f

/** Draws the photo at [uri] fitted in [box], or an empty box labelled "PHOTO" when there is none or it cannot be read. */
internal fun Canvas.photoBox(context: Context, uri: String?, box: RectF) {
    val bmp = loadBitmap(context, uri, 600)
    if (bmp != null) {
        val scale = maxOf(box.width() / bmp.width, box.height() / bmp.height)
        val sw = box.width() / scale; val sh = box.height() / scale
        val sx = ((bmp.width - sw) / 2).toInt(); val sy = ((bmp.height - sh) / 2).toInt()
        drawBitmap(bmp, android.graphics.Rect(sx, sy, sx + sw.toInt(), sy + sh.toInt()), box, Paint(Paint.FILTER_BITMAP_FLAG))
        bmp.recycle()
    } else {
        centred("PHOTO", box.centerX(), box.centerY() + 3f, textPaint(8f, color = Color.GRAY))
    }
    drawRect(box, linePaint(0.8f))
}

/** Decodes the image at a content://, file:// or plain path [uri], longest side at most [maxSide]; null when missing or unreadable. */
internal fun loadBitmap(context: Context, uri: String?, maxSide: Int): Bitmap? {
    if (uri.isNullOrBlank()) return null
    return try {
        val u = Uri.parse(uri)
        ImageShrink.decode(context, if (u.scheme == null) Uri.fromFile(File(uri)) else u, maxSide)
    } catch (e: Exception) {
        null
    }
}
