/*
 * Checks exam seating: students sharing a bench come from different year classes, no room takes
 * more than its capacity, a larger year sits alone on spare benches and shares benches only when
 * the rooms are full, and the plan is printed as a PDF by the app's seating plan service.
 */
package com.sollelor.juniorcollege.util

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeatingPlanTest {
    @Before fun freshRoots() = clearFileProviderRoots()

    private var nextId = 1L
    private fun students(classId: Long, n: Int) = List(n) {
        StudentEntity(id = nextId++, studentName = "S$nextId", rollNo = "$it", classId = classId)
    }
    private fun room(name: String, cap: Int) = ExamRoomEntity(id = nextId++, name = name, capacity = cap)

    private fun benches(r: SeatingPlan.Result) = r.seats.groupBy { it.roomName to it.bench }.values

    @Test fun neighboursComeFromDifferentYearsWithinRoomCapacity() {
        val groups = listOf("11th Science" to students(11, 20), "11th Arts" to students(11, 15), "12th Science" to students(12, 30))
        val rooms = listOf(room("Hall", 41), room("Room 2", 30))
        val r = SeatingPlan.distribute(groups, rooms)
        assertEquals(65, r.total)
        assertEquals(0, r.unevenYears)
        benches(r).filter { it.size == 2 }.forEach { assertTrue(it[0].student.classId != it[1].student.classId) }
        rooms.forEach { rm -> assertTrue(r.seats.count { it.roomName == rm.name } <= rm.capacity) }
        assertEquals(65, r.seats.map { it.student.id }.toSet().size)
        // The two streams of the 11th are one year class, named by the words their labels share.
        assertEquals(setOf("11th (Science)", "11th (Arts)", "12th Science"), r.seats.map { it.year }.toSet())
        r.rooms.forEach { rm -> assertEquals(r.seats.count { it.roomName == rm.roomName && it.year.startsWith("11th") }, rm.firstCount) }
    }

    @Test fun aLargerYearSitsAloneUntilTheRoomsAreFull() {
        val spare = SeatingPlan.distribute(listOf("11th" to students(11, 10), "12th" to students(12, 30)), listOf(room("Hall", 60)))
        assertEquals(0, spare.unevenYears)
        assertEquals(30, benches(spare).size) // 10 shared benches + 20 alone
        val full = SeatingPlan.distribute(listOf("11th" to students(11, 10), "12th" to students(12, 30)), listOf(room("Hall", 40)))
        assertEquals(40, full.total)
        assertEquals(10, full.unevenYears)
        assertEquals(listOf(SeatingPlan.Room("Hall", 20, 40, 10)), full.rooms)
    }

    @Test fun planIsPrintedAsPdf() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SollelorApp>()
        val r = SeatingPlan.distribute(listOf("11th" to students(11, 70), "12th" to students(12, 60)),
            listOf(room("Hall", 100), room("Lab", 40)))
        val file = app.seatingPlanService.build(r, "Mid Term")
        assertNotNull(file)
        assertTrue(file!!.name.startsWith("Seating_Plan_Mid_Term"))
        // Hall's 50 benches take three pages, Lab's 20 one, and the summary one more.
        assertEquals(5, PDDocument.load(file).use { it.numberOfPages })
    }
}
