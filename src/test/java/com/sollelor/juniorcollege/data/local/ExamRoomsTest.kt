/*
 * Checks the exam-room list of the seating plan through ExamRoomRepository: names are unique
 * ignoring case, a deleted room leaves the list, and adding its name again revives it.
 */
package com.sollelor.juniorcollege.data.local

import com.sollelor.juniorcollege.data.repository.ExamRoomRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExamRoomsTest {
    private val db = inMemoryDb()
    private val repo = ExamRoomRepository(db.examRoomDao())

    @After fun close() = db.close()

    @Test
    fun deletedRoomsLeaveTheListAndComeBackByName() = runBlocking {
        // upsert gives true when it saves a row. " Lab A " is listed as "Lab A", so the name is
        // trimmed.
        assertTrue(repo.upsert("Hall B", 40, null))
        assertTrue(repo.upsert(" Lab A ", 20, null))
        // "hall b" matches "Hall B" when case is ignored, so it is refused and Hall B keeps its
        // capacity of 40.
        assertFalse(repo.upsert("hall b", 10, null))
        assertEquals(listOf("Hall B" to 40, "Lab A" to 20), repo.observeAll().first().map { it.name to it.capacity })

        val hall = repo.observeAll().first().first { it.name == "Hall B" }
        repo.delete(hall)
        assertEquals(listOf("Lab A"), repo.observeAll().first().map { it.name })

        // Adding the deleted name again, in any casing, revives the same row under the same id,
        // with the new spelling and capacity.
        assertTrue(repo.upsert("HALL B", 35, null))
        val back = repo.observeAll().first().first { it.name == "HALL B" }
        assertEquals(hall.id, back.id)
        assertEquals(35, back.capacity)
    }
}
