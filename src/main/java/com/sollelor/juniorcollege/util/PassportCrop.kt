/*
 * Image steps for passport-size photos: reading a stored photo, the head-and-shoulders box a photo
 * starts with, cutting a box out at passport size (3.5 x 4.5 cm at 300 dpi), a rough mask of the
 * person for a white background, and the brightness/contrast look every photo shares.
 */
package com.sollelor.juniorcollege.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import kotlin.math.abs

/** Passport photo image operations. */
object PassportCrop {
    /** Output width in pixels (3.5 cm at 300 dpi). */
    const val OUT_W = 413
    /** Output height in pixels (4.5 cm at 300 dpi). */
    const val OUT_H = 531

    /** The colour step: [bright] and [contrast] as fractions (0 leaves them), [white] paints the background white. */
    data class Look(val bright: Float = 0f, val contrast: Float = 0f, val white: Boolean = false)

    /** A crop box in the photo's pixels. */
    data class Box(val x: Float, val y: Float, val w: Float, val h: Float)

    /** The photo in [source], or null when it is no picture. */
    fun decode(source: File): Bitmap? = BitmapFactory.decodeFile(source.path)

    /** The box a [w] x [h] photo starts with: the widest 7:9 box, centred, from the top (head and shoulders). */
    fun autoBox(w: Int, h: Int): Box {
        val bw = minOf(w.toFloat(), h * 7f / 9f)
        return Box((w - bw) / 2f, 0f, bw, bw * 9f / 7f)
    }

    /** [box] of [bmp] (kept inside it) scaled to the passport size. */
    fun crop(bmp: Bitmap, box: Box): Bitmap {
        val x = box.x.toInt().coerceIn(0, bmp.width - 1)
        val y = box.y.toInt().coerceIn(0, bmp.height - 1)
        val part = Bitmap.createBitmap(bmp, x, y, box.w.toInt().coerceIn(1, bmp.width - x), box.h.toInt().coerceIn(1, bmp.height - y))
        val out = Bitmap.createScaledBitmap(part, OUT_W, OUT_H, true)
        if (part !== bmp && part !== out) part.recycle()
        return out
    }

    /** Which pixels of [bmp] are the person: those clearly unlike the background read at both top corners. */
    fun personMask(bmp: Bitmap): BooleanArray {
        val px = pixels(bmp)
        val bg = listOf(px[0], px[bmp.width - 1])
        return BooleanArray(px.size) { i -> bg.all { b -> distance(px[i], b) > 60 } }
    }

    /**
     * [bmp] with [look]: contrast about mid-grey, then brightness, then white outside the person
     * ([mask]) when the look asks for it. A look that changes nothing gives [bmp] itself.
     */
    fun applyLook(bmp: Bitmap, mask: BooleanArray?, look: Look): Bitmap {
        val white = look.white && mask != null
        if (look.bright == 0f && look.contrast == 0f && !white) return bmp
        val c = 1f + look.contrast
        val shift = 128f * (1f - c) + 255f * look.bright
        fun ch(v: Int) = (v * c + shift).toInt().coerceIn(0, 255)
        val px = pixels(bmp)
        for (i in px.indices) {
            val p = px[i]
            px[i] = if (white && !mask!![i]) Color.WHITE else Color.argb(Color.alpha(p), ch(Color.red(p)), ch(Color.green(p)), ch(Color.blue(p)))
        }
        return Bitmap.createBitmap(px, bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
    }

    private fun pixels(bmp: Bitmap) = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }

    private fun distance(a: Int, b: Int) =
        abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))
}
