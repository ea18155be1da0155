/*
 * Names and places the files the app exports: a dated file name for a save dialog, a fresh file in
 * the cache "exports" folder, and the FileProvider Uri under which other apps may read it.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate

/** File names and locations for exported documents. */
object FileNames {

    /** "fee-collection" + "csv" gives "fee-collection_2024-06-01.csv" (today's date). */
    fun export(base: String, ext: String): String = "${safe(base)}_${LocalDate.now()}.$ext"

    /** Runs of characters other than letters, digits, '-' and '_' become one '_'; blank gives "document". */
    internal fun safe(base: String): String =
        base.replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_').take(60).ifBlank { "document" }

    /** A new file in the cache exports folder; the millisecond stamp keeps repeated exports apart. */
    internal fun exportFile(context: Context, base: String, ext: String): File {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        return File(dir, "${safe(base)}_${System.currentTimeMillis()}.$ext")
    }

    /** The FileProvider Uri of a file in the exports folder. */
    internal fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /**
     * Writes a file in the exports folder with [write] and returns its Uri; on any failure the
     * partial file is deleted and null is returned.
     */
    internal fun writeExport(context: Context, base: String, ext: String, write: (java.io.OutputStream) -> Unit): Uri? {
        val file = exportFile(context, base, ext)
        return try {
            file.outputStream().use(write)
            uriFor(context, file)
        } catch (e: Exception) {
            file.delete()
            null
        }
    }
}
