/*
 * Checks staff notice reference numbering and the WhatsApp text built for a notice.
 */
package com.sollelor.juniorcollege.util

import org.junit.Assert.assertEquals
import org.junit.Test

class StaffNoticeLogicTest {
    @Test fun nextRefNumberContinuesThisYearsSequenceOnly() {
        // Only refs of the asked year count. The padded lower-case 007 still matches, so case and
        // surrounding spaces are ignored, and 009x is skipped. So 2024 continues at 008 and 2025
        // starts at 001.
        val refs = listOf("VIJC/STAFF/2024/001", " vijc/staff/2024/007 ", "VIJC/STAFF/2023/050", "VIJC/STAFF/2024/009x")
        assertEquals("VIJC/STAFF/2024/008", StaffNoticeLogic.nextRefNo(refs, 2024))
        assertEquals("VIJC/STAFF/2025/001", StaffNoticeLogic.nextRefNo(refs, 2025))
        // After 999 the sequence grows to four digits instead of wrapping.
        assertEquals("VIJC/STAFF/2024/1000", StaffNoticeLogic.nextRefNo(listOf("VIJC/STAFF/2024/999"), 2024))
        assertEquals(2030, StaffNoticeLogic.yearOf("1999-01-01", 2030))
    }

    @Test fun whatsAppTextLeavesOutBlankLinesAndSignsAsPrincipal() {
        val text = StaffNoticeLogic.whatsAppText("City College", "", "01/07/2024", "", " Meeting ", "Hall at 4.", "", "")
        assertEquals("*CITY COLLEGE*\n*NOTICE*\nDate: 01/07/2024\n\n*Subject: Meeting*\n\nHall at 4.\n\nPrincipal", text)
    }
}
