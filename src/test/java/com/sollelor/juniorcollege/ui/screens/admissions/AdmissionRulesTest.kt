/*
 * Unit-tests the admission helpers without UI: AdmissionFormSpec validation, save-time merge, JSON
 * merge and print layout, and EnquiryMerge.merge of two copies of one enquiry. It also covers the
 * list's filterEnquiries and enquirySession. Each test builds plain maps or entities and compares
 * the returned values.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.util.AdmissionFormSpec
import com.sollelor.juniorcollege.util.EnquiryMerge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the admission jobs rest on: form checks and merges, enquiry merge, list filter. */
@RunWith(RobolectricTestRunner::class)
class AdmissionRulesTest {

    /**
     * validate returns null when the answers pass, otherwise one message. Each case changes one
     * key of ok, so the message is that key's problem. A +91 prefix with spaces passes, while
     * "12345" fails.
     */
    @Test fun formValidationNamesTheFirstProblem() {
        val ok = mapOf("studentName" to "Ravi", "mobile" to "+91 90000 00001", "s1m" to "88")
        assertNull(AdmissionFormSpec.validate(ok))
        assertEquals("Enter the student's name", AdmissionFormSpec.validate(ok + ("studentName" to " ")))
        assertEquals("The mobile number must have 10 digits", AdmissionFormSpec.validate(ok + ("mobile" to "12345")))
        assertEquals("Subject 1 marks must be a number from 0 to 100", AdmissionFormSpec.validate(ok + ("s1m" to "120")))
        // passYear is absent from ok, yet a value that is present is still checked.
        assertEquals("The year of passing is not a year", AdmissionFormSpec.validate(ok + ("passYear" to "20x6")))
    }

    /**
     * original is what the form loaded, latest is the stored copy now, and values holds the user's
     * edits. Only the school, which the user changed, overrides latest. The PEN, the new doc_tenth
     * key and the mobile all come from latest.
     */
    @Test fun savingOnAChangedCopyKeepsChangesMadeElsewhere() {
        val original = EnquiryEntity(id = 1, studentName = "Ravi", formJson = """{"school":"Old School","pen":"P1"}""")
        // Meanwhile another device changed the mobile and the PEN.
        val latest = original.copy(mobile = "9000000009", formJson = """{"school":"Old School","pen":"P2","doc_tenth":"x"}""")
        val values = AdmissionFormSpec.initialValues(original).toMutableMap().apply { put("school", "New School") }
        // applyChanges returns a result whose entity may be null. The !! fails the test in that
        // case.
        val applied = AdmissionFormSpec.applyChanges(latest, original, values).entity!!
        val answers = AdmissionFormSpec.parse(applied.formJson)
        assertEquals("New School", answers["school"])
        assertEquals("P2", answers["pen"])
        assertEquals("x", answers["doc_tenth"])
        assertEquals("9000000009", applied.mobile)
        // Keys of the second JSON win and new keys are added: b goes from 2 to 3 and c is added.
        assertEquals("""{"a":"1","b":"3","c":"4"}""", AdmissionFormSpec.mergeJson("""{"a":"1","b":"2"}""", """{"b":"3","c":"4"}"""))
    }

    /**
     * In the non-admin layout, four blocks come back in this order. Subject name and marks join
     * with an em dash. 2010-05-04 prints as 04-05-2010, and a missing mother's name stays as an
     * empty row rather than being dropped.
     */
    @Test fun printBlocksJoinSubjectAndMarksAndKeepBlanks() {
        val blocks = AdmissionFormSpec.printBlocks(mapOf("studentName" to "Ravi", "s1n" to "Maths", "s1m" to "91", "dob" to "2010-05-04"), isAdmin = false)
        assertEquals(listOf("Student", "Parents and contact", "10th examination", "Course and plans"), blocks.map { it.title })
        val rows = blocks.flatMap { it.rows }.toMap()
        assertEquals("Maths — 91", rows["Subject 1"])
        assertEquals("04-05-2010", rows["Date of birth"])
        assertEquals("", rows["Mother's name"])
    }

    /**
     * b is newer (updatedAt 2), yet the further stage TOKEN_PAID from a is kept. Blank fields in
     * one copy do not erase the other's values.
     */
    @Test fun mergingTwoCopiesKeepsTheFurtherStageAndBothNotes() {
        val a = EnquiryEntity(id = 1, studentName = "Ravi", status = "TOKEN_PAID", selectedBatch = "B1", notes = "x\ny", updatedAt = 1)
        val b = EnquiryEntity(id = 1, studentName = "", status = "CONTACTED", mobile = "9000000001", notes = "z\nx", updatedAt = 2)
        val m = EnquiryMerge.merge(a, b)
        assertEquals("TOKEN_PAID", m.status)
        assertEquals("B1", m.selectedBatch)
        assertEquals("Ravi", m.studentName)
        assertEquals("9000000001", m.mobile)
        // Note lines are unioned: b's lines z, x come first, then y from a, since x is already
        // present.
        assertEquals("z\nx\ny", m.notes)
    }

    /**
     * Against today 2026-06-10, "due" keeps row 1 (follow-up 06-09) but not enrolled row 2,
     * although its date also passed. "notMigrated" keeps the enrolled row with no admission
     * number. Stage NEW matches rows 1 and 3, which keep the default status. The search "0003"
     * matches row 3's mobile.
     */
    @Test fun listFilterCombinesSpecialStageAndSearch() {
        val today = "2026-06-10"
        val rows = listOf(
            EnquiryRow(EnquiryEntity(id = 1, studentName = "Ravi", followUpDate = "2026-06-09"), "", "2026-27"),
            EnquiryRow(EnquiryEntity(id = 2, studentName = "Sita", status = "ENROLLED", followUpDate = "2026-06-01"), "", "2026-27"),
            EnquiryRow(EnquiryEntity(id = 3, studentName = "Mohan", mobile = "9000000003"), "", "2026-27"),
        )
        assertEquals(listOf(1L), filterEnquiries(rows, "due", null, "", today, emptySet()).map { it.e.id })
        assertEquals(listOf(2L), filterEnquiries(rows, "notMigrated", null, "", today, emptySet()).map { it.e.id })
        assertEquals(listOf(1L, 3L), filterEnquiries(rows, null, "NEW", "", today, emptySet()).map { it.e.id })
        assertEquals(listOf(3L), filterEnquiries(rows, null, null, "0003", today, emptySet()).map { it.e.id })
        // A March 2026 enquiry date falls in the 2026-27 session.
        assertEquals("2026-27", enquirySession("2026-03-01"))
    }
}
