/*
 * Checks SyncRepository against the local cloud stand-in: local changes reach the cloud, cloud
 * changes come back with their remote ids, two fresh phones meet through syncAll, and the
 * certificate register numbers in sequence.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.inMemoryDb
import com.sollelor.juniorcollege.stubs.CloudStandIn
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    /**
     * Each test instance starts the cloud and points the app at it, and tearDown reverses both, so
     * the rows read from cloud are those this test's syncs and putRow calls made.
     */
    private val cloud = CloudStandIn().start().pointAppHere()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    @Test
    fun pushesLocalChangesAndPullsCloudChangesWithTheirRemoteIds() = runBlocking {
        val db = inMemoryDb()
        val sync = SyncRepository(db, context)
        db.calendarDao().upsertHoliday(HolidayEntity(date = "2026-01-26", note = "Republic Day"))
        // The first syncHolidays pushes the new holiday, and the id the cloud gives it is stored
        // on the local row as remoteId.
        sync.syncHolidays()

        val local = db.calendarDao().allHolidaysForSync().single()
        val inCloud = cloud.rows("holidays").single()
        assertEquals("Republic Day", inCloud.getString("note"))
        assertEquals(inCloud.getString("id"), local.remoteId)
        // Unchanged rows are not sent again.
        assertEquals(0, sync.syncHolidays())

        // This row reuses the pushed holiday's cloud id, so it edits that holiday. The next row
        // has no id in its JSON, so it is a new holiday, and the cloud gives it an id.
        cloud.putRow("holidays", JSONObject().put("id", local.remoteId).put("note", "Republic Day (observed)"))
        cloud.putRow("holidays", JSONObject().put("date", "2026-08-15").put("note", "Independence Day"))
        sync.syncHolidays()

        val rows = db.calendarDao().allHolidaysForSync().sortedBy { it.date }
        assertEquals(listOf("Republic Day (observed)", "Independence Day"), rows.map { it.note })
        // The cloud edit lands on the same local row, which keeps its local id, instead of adding
        // a row. The new cloud holiday arrives carrying its cloud id as remoteId.
        assertEquals(local.id, rows[0].id)
        assertEquals(cloud.rows("holidays").first { it.getString("date") == "2026-08-15" }.getString("id"), rows[1].remoteId)
    }

    @Test
    fun syncAllMovesRowsBothWaysBetweenTwoPhones() = runBlocking {
        val a = inMemoryDb()
        val b = inMemoryDb()
        // Both databases make their own "XI" class, each with its own local id; after both sync,
        // the cloud holds a single classes row.
        a.masterDao().upsertClass(ClassEntity(name = "XI"))
        b.masterDao().upsertClass(ClassEntity(name = "XI"))
        val xiA = a.masterDao().observeClasses().first().single().id
        // insert returns the new student's local id on the first database, which the contact log
        // then points at.
        val studentA = a.studentDao().insert(StudentEntity(admissionNo = "A-17", studentName = "Ravi Das", classId = xiA))
        a.contactLogDao().upsert(ContactLogEntity(studentId = studentA, note = "Called father"))

        assertTrue(SyncRepository(a, context).syncAll().success)
        val syncB = SyncRepository(b, context)
        // The first database pushes before the second syncs, so the second pulls the class, the
        // student and the contact log, and maps each to its own local rows.
        assertTrue(syncB.syncAll().success)

        // The two phones' class "XI" became one row, and B's student points at B's own class row.
        assertEquals(1, cloud.rows("classes").size)
        val xiB = b.masterDao().observeClasses().first().single()
        val ravi = b.studentDao().findByAdmissionNo("A-17")!!
        assertEquals(xiB.id, ravi.classId)
        // The contact log pulled onto the second database points at that database's id for the
        // student, not at the first database's id.
        assertEquals(ravi.id, b.query("SELECT studentId FROM contact_logs", null).use { c -> c.moveToFirst(); c.getLong(0) })

        // The rename carries a fresh updatedAt. The syncs that follow, first on the second
        // database and then on the first, bring the new name across.
        b.studentDao().update(ravi.copy(studentName = "Ravi Kumar Das", updatedAt = System.currentTimeMillis()))
        syncB.syncAll()
        SyncRepository(a, context).syncAll()
        assertEquals("Ravi Kumar Das", a.studentDao().findByAdmissionNo("A-17")!!.studentName)
        // The first database still holds one student after the round trip, so the pulled edit
        // updated its row instead of adding a second one.
        assertEquals(1, a.studentDao().getAllForSync().size)
    }

    @Test
    fun issueCertificateNumbersInSequence() = runBlocking {
        val sync = SyncRepository(inMemoryDb(), context)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // In a fresh database, certificates of the same kind are numbered kind/current
        // year/three-digit count: the first TC gets 001 and the next gets 002.
        val first = sync.issueCertificate("TC", null, "Ravi Das", "A-17", "XII Science", "Higher studies", "Office")
        val second = sync.issueCertificate("TC", null, "Mina Roy", "A-18", "XII Arts", "Transfer", "Office")
        assertEquals(listOf("TC/$year/001", "TC/$year/002"), listOf(first, second))
    }
}
