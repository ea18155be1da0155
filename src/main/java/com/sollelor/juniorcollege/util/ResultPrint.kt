/*
 * Hands a printable HTML page (rank cards, mark register) to other apps: the page is written to the
 * cache exports folder and offered through the share sheet, from where a browser or print app can
 * open and print it.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import android.widget.Toast

/** Shares HTML result pages. */
object ResultPrint {

    /** Writes [html] as "[name]_<stamp>.html" and opens the share sheet for it; a toast tells of a failure. */
    fun shareHtml(context: Context, name: String, html: String) {
        val uri = FileNames.writeExport(context, name, "html") { it.write(html.toByteArray(Charsets.UTF_8)) }
        if (uri == null) {
            Toast.makeText(context, "Could not save the page", Toast.LENGTH_SHORT).show()
            return
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Share / print").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
