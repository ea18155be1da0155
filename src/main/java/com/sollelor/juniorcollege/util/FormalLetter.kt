/*
 * Lays out a formal staff letter (Letters.FormalDoc) on one A4 page in one of two styles and
 * writes it as PDF, Word or JPG. The appointment style is a letter: date, addressee, subject,
 * salutation, paragraphs and "Yours faithfully". The experience style is a certificate: date,
 * centred title, paragraphs, place and signature.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.net.Uri

/** Layout and output of formal staff letters. */
object FormalLetter {

    /** Letter layout: addressee, subject and salutation. */
    const val APPOINTMENT = 0

    /** Certificate layout: centred title, no addressee. */
    const val EXPERIENCE = 1

    /** Writes [body] in [style] as "PDF", "Word" or "JPG" (any other value is PDF) named after [base]; its Uri, or null. */
    fun buildDocument(context: Context, body: Letters.FormalDoc, base: String, style: Int, format: String, letterhead: Boolean): Uri? {
        val page = if (style == APPOINTMENT) LetterPage(
            college = body.college, collegeAddress = body.collegeAddress, letterhead = letterhead,
            dateTop = body.date, to = body.to, subject = body.subject, salutation = body.salutation,
            paragraphs = body.paragraphs, closing = body.closing, signer = body.signer, base = base,
        ) else LetterPage(
            college = body.college, collegeAddress = body.collegeAddress, letterhead = letterhead,
            dateTop = body.date, title = body.title, paragraphs = body.paragraphs,
            place = body.collegeAddress.substringBefore(",").trim(), signer = body.signer, base = base,
        )
        return try {
            when (format) {
                "Word" -> page.docx(context)
                "JPG" -> page.jpg(context)
                else -> page.pdf(context)
            }
        } catch (e: Exception) {
            null
        }
    }
}
