/*
 * The wording rules behind the documents: letter dates and leave days, session years, number
 * clean-up for printing and WhatsApp.
 */
package com.sollelor.juniorcollege.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DocTextRulesTest {

    @Test fun letterDates() {
        assertEquals("1st June 2024", Letters.longDate("2024-06-01"))
        // longDate takes both yyyy-MM-dd and dd/MM/yyyy input and picks st, nd, rd or th for the
        // day. Blank input gives an empty string.
        assertEquals("12th March 2025", Letters.longDate("12/03/2025"))
        assertEquals("23rd May 2024", Letters.longDate("2024-05-23"))
        assertEquals("", Letters.longDate(" "))
        assertEquals("05-06-2024", Letters.numericDate("2024-06-05"))
        // days counts both end dates, so 1 to 3 June is 3. Reversed or blank dates give 0.
        assertEquals(3, Letters.days("2024-06-01", "2024-06-03"))
        assertEquals(0, Letters.days("2024-06-03", "2024-06-01"))
        assertEquals(0, Letters.days("", "2024-06-01"))
        // Rupee amounts use Indian grouping, three digits and then pairs, as in 1,25,000.
        assertEquals("1,25,000", Letters.rupees(125000.0))
    }

    @Test fun sessionOfSecondYearStudentIsOneYearOn() {
        // A second-year class moves the session on by one year, keeping the short or long form of
        // the input. An XI class stays the same, and "-" passes through unchanged.
        assertEquals("2024-25", AcademicSession.forStudent("2023-24", "Second Year Arts"))
        assertEquals("2024-2025", AcademicSession.forStudent("2023-2024", "XII"))
        assertEquals("2023-24", AcademicSession.forStudent("2023-24", "XI Science"))
        assertEquals("-", AcademicSession.forStudent("-", "XII"))
        // courseSpan gives the start year and the year two years later.
        assertEquals("2024" to "2026", AcademicSession.courseSpan("2024-25"))
    }

    @Test fun phoneNumbers() {
        // tidy reduces " +91 98765-43210 " to the ten-digit number, and text with no digits to an
        // empty string.
        assertEquals("9876543210", Phone.tidy(" +91 98765-43210 "))
        assertEquals("", Phone.tidy("n/a"))
        // whatsAppNumber turns a leading 0 into the 91 country code and keeps a foreign number. A
        // five-digit number gives null.
        assertEquals("919876543210", ContactActions.whatsAppNumber("09876543210"))
        assertEquals("4479460000", ContactActions.whatsAppNumber("+44 7946 0000").orEmpty().takeLast(10))
        assertNull(ContactActions.whatsAppNumber("12345"))
    }
}
