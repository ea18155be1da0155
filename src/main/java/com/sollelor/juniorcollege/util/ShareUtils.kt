/*
 * Builds the share intent for a PDF file: the file is exposed through the app's FileProvider and
 * the receiving app is allowed to read it. The caller wraps the intent in a chooser.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import java.io.File

/** Share intents for files. */
object ShareUtils {

    /** ACTION_SEND of [file] (in the cache exports folder) as application/pdf, titled [title]. */
    fun pdfIntent(context: Context, file: File, title: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, FileNames.uriFor(context, file))
            putExtra(Intent.EXTRA_SUBJECT, title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
}
