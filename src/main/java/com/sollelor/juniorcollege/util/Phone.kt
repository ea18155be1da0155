/*
 * Tidies a phone number for printing: keeps the digits, drops the +91 / 0 prefix of a ten-digit
 * mobile number, and gives "" for text that is not a number.
 */
package com.sollelor.juniorcollege.util

/** Phone number clean-up for printed documents. */
object Phone {

    /** " +91 98765-43210 " gives "9876543210"; "n/a" gives ""; a landline keeps its digits. */
    fun tidy(raw: String): String {
        val d = raw.filter { it.isDigit() }
        return when {
            d.length == 12 && d.startsWith("91") -> d.substring(2)
            d.length == 11 && d.startsWith("0") -> d.substring(1)
            d.length >= 6 -> d
            else -> ""
        }
    }
}
