/*
 * Shares an Excel workbook (.xlsx) that the app wrote in its cache exports folder.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import java.io.File

/** Sharing of .xlsx files. */
object Xlsx {

    /** The spreadsheet MIME type. */
    const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /** Opens the share sheet for [file] with read access for the receiving app. */
    fun share(context: Context, file: File) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = MIME
            putExtra(Intent.EXTRA_STREAM, FileNames.uriFor(context, file))
            putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Share workbook").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
