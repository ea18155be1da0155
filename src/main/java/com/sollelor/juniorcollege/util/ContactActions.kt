/*
 * Opens the phone's own apps to reach a person: the dialler, the SMS app (empty or with a message),
 * WhatsApp with a typed message, the e-mail app, and the share sheet for plain text. Numbers are
 * normalised to the digits WhatsApp expects (country code 91 and ten digits). Each opener reports
 * false, instead of throwing, when there is no number or no app to take the request.
 */
package com.sollelor.juniorcollege.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.LocalDate

/** Call, SMS, WhatsApp, e-mail and text-share intents. */
object ContactActions {

    /**
     * WhatsApp digits for [phone]: a ten-digit mobile (with or without +91 / 0 in front) gives
     * "91" and the ten digits; a number written with "+" and another country code keeps its
     * digits; anything else gives null.
     */
    fun whatsAppNumber(phone: String?): String? {
        val raw = phone.orEmpty().trim()
        val d = raw.filter { it.isDigit() }
        return when {
            d.length == 10 -> "91$d"
            d.length == 11 && d.startsWith("0") -> "91" + d.substring(1)
            d.length == 12 && d.startsWith("91") -> d
            raw.startsWith("+") && d.length in 11..15 -> d
            else -> null
        }
    }

    /** Opens a WhatsApp chat with [phone] and [text] typed in; false when the number is not valid or WhatsApp is missing. */
    fun openWhatsApp(context: Context, phone: String, text: String): Boolean {
        val number = whatsAppNumber(phone) ?: return false
        val uri = Uri.parse("whatsapp://send?phone=$number&text=" + Uri.encode(text))
        return start(context, Intent(Intent.ACTION_VIEW, uri))
    }

    /** Opens the SMS app to [phone] with [text] filled in; false when there is no number or no SMS app. */
    fun sendSms(context: Context, phone: String, text: String): Boolean {
        val number = Phone.tidy(phone).ifBlank { return false }
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", text)
        return start(context, intent)
    }

    /** Opens the SMS app to [phone] with an empty message. */
    fun sms(context: Context, phone: String) {
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Phone.tidy(phone))))
    }

    /** Opens the dialler with [phone]'s own digits entered, a leading + kept (the user presses call). */
    fun call(context: Context, phone: String) {
        val digits = phone.filter { it.isDigit() }
        val number = if (digits.isNotEmpty() && phone.trim().startsWith("+")) "+$digits" else digits
        start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    /** Opens the e-mail app with [address] as recipient. */
    fun email(context: Context, address: String) {
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address.trim())))
    }

    /** Offers [text] to any app through the share sheet. */
    fun shareText(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        start(context, Intent.createChooser(send, "Share"))
    }

    /** Today as yyyy-MM-dd. */
    fun todayIso(): String = LocalDate.now().toString()

    /** Starts [intent] from any context; false when no app takes it. */
    private fun start(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
