/*
 * Sends a message, with an optional file, to one phone number on WhatsApp. Without a file WhatsApp
 * opens the chat with the text typed in; with a file the file is handed to WhatsApp with the text as
 * its caption. When WhatsApp cannot take it, the text goes to the SMS app instead.
 */
package com.sollelor.juniorcollege.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** WhatsApp sharing to a given number. */
object SharePdf {

    /** Sends [message] (and [file], a content Uri, when given) to [phone]. */
    fun share(context: Context, message: String, phone: String, file: Uri? = null) {
        if (file == null) {
            if (!ContactActions.openWhatsApp(context, phone, message)) ContactActions.sendSms(context, phone, message)
            return
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = context.contentResolver.getType(file) ?: "application/pdf"
            setPackage("com.whatsapp")
            putExtra(Intent.EXTRA_STREAM, file)
            putExtra(Intent.EXTRA_TEXT, message)
            ContactActions.whatsAppNumber(phone)?.let { putExtra("jid", "$it@s.whatsapp.net") }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(send)
        } catch (e: ActivityNotFoundException) {
            ContactActions.sendSms(context, phone, message)
        }
    }
}
