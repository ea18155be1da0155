/*
 * Checks `BioParts` storage in the Robolectric app context, keyed by exam, student, subject id and
 * part name. Saving, merging by exam, reading back and clearing are covered, and cleared parts
 * stay stored as deleted entries. The key, name and JSON parsing helpers are checked as well,
 * including inputs they must reject.
 */
package com.sollelor.juniorcollege.util

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BioPartsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun partsAreSavedMergedAndClearedAsTombstones() {
        BioParts.save(ctx, 3, 7, 12, "Botany", 45.0, 50.0, false)
        BioParts.save(ctx, 3, 7, 12, "Zoology", 40.0, 50.0, true)
        BioParts.save(ctx, 3, 8, 12, "Zoology", 41.5, 50.0, false)
        // This entry belongs to exam 4, so `forExam(3, 12)` must leave it out.
        BioParts.save(ctx, 4, 7, 12, "Botany", 10.0, 50.0, false)

        val exam = BioParts.forExam(ctx, 3, 12)
        assertEquals(setOf(7L, 8L), exam.keys)
        // Zoology was saved with 40 but flagged absent, so it reads back as 0 marks.
        assertEquals(0.0, exam.getValue(7L).getValue("Zoology").marks, 0.0)
        // The suffix shows whole marks without decimals and "AB" for an absent part.
        assertEquals(" (Botany 45, Zoology AB)", BioParts.suffix(exam[7L]))

        BioParts.clear(ctx, 3, 7, 12, "Botany")
        assertNull(BioParts.get(ctx, 3, 7, 12, "Botany"))
        assertEquals(listOf("Zoology"), BioParts.forStudent(ctx, 3, 7, 12).keys.toList())
        // The cleared Botany part is still returned by `all`, marked as deleted, while `get` and
        // `forStudent` hide it.
        assertTrue(BioParts.all(ctx).any { it.examId == 3L && it.studentId == 7L && it.part == "Botany" && it.value.isDeleted })
        assertEquals("", BioParts.suffix(emptyMap()))
    }

    @Test fun partNamesAndKeysReadBack() {
        // Surrounding spaces are trimmed and the part name comes back capitalised.
        assertEquals("Biology" to "Botany", BioParts.splitPartName(" Biology/botany "))
        assertNull(BioParts.splitPartName("Biology"))
        // A hand-written string that `key` did not produce is not accepted as a key; only the
        // round trip below parses.
        assertNull(BioParts.parseKey("e3|s7|b12|botany"))
        assertNull(BioParts.decode("not json"))
        assertEquals(12L, BioParts.parseKey(BioParts.key(3, 7, 12, "Zoology"))?.subjectId)
    }
}
