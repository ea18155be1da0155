/*
 * Checks how a stream name maps to a subject stream key and whether a subject tagged with a key
 * applies to a stream.
 */
package com.sollelor.juniorcollege.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubjectStreamTest {
    @Test fun streamKeysPickTheirOwnAndCommonSubjects() {
        assertEquals("SCIENCE", SubjectStream.keyFor("Science (PCM)"))
        assertEquals(null, SubjectStream.keyFor("Arts"))
        assertEquals("ALL", SubjectStream.keyFor("other", " "))
        // Keys match with case and spaces ignored, and ALL applies even when the stream is null.
        assertTrue(SubjectStream.applies(" all ", null))
        assertTrue(SubjectStream.applies("commerce", "COMMERCE"))
        assertFalse(SubjectStream.applies("SCIENCE", "COMMERCE"))
    }
}
