/*
 * Builds a comparator that sorts items by a roll-number string.
 */
package com.sollelor.juniorcollege.util

/** Orders by roll number: shorter values first, then lexically. Blank or "-" entries sink to the end. */
fun <T> byRollNo(roll: (T) -> String?): Comparator<T> = Comparator { a, b ->
    val ra = roll(a)?.trim().orEmpty().let { if (it == "-") "" else it }
    val rb = roll(b)?.trim().orEmpty().let { if (it == "-") "" else it }
    when {
        ra.isEmpty() && rb.isEmpty() -> 0
        ra.isEmpty() -> 1
        rb.isEmpty() -> -1
        // Comparing length first makes "9" sort before "10"; values of equal length compare
        // character by character.
        ra.length != rb.length -> ra.length.compareTo(rb.length)
        else -> ra.compareTo(rb)
    }
}
