/*
 * Checks that staff meetings written to one in-memory database reach the cloud through
 * SyncRepository, then reach a second database, and that an edit made on the second comes back to
 * the first. Each test instance starts the cloud and calls pointAppHere before any sync runs, so
 * both SyncRepository objects talk to that cloud. tearDown reverses both steps.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.data.local.entity.StaffMeetingEntity
import com.sollelor.juniorcollege.data.local.inMemoryDb
import com.sollelor.juniorcollege.stubs.CloudStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffMeetingsSyncTest {
    /**
     * Started and pointed at once per test instance, before any SyncRepository is built; tearDown
     * undoes this in reverse order.
     */
    private val cloud = CloudStandIn().start().pointAppHere()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    @Test
    fun meetingsRecordedOnOnePhoneReachTheOtherAndEditsComeBack() = runBlocking {
        val a = inMemoryDb()
        val b = inMemoryDb()
        val syncA = SyncRepository(a, context)
        val syncB = SyncRepository(b, context)
        a.staffCommsDao().upsertMeeting(StaffMeetingEntity(uid = "m1", date = "2026-12-01", title = "Exam planning"))
        a.staffCommsDao().upsertMeeting(StaffMeetingEntity(uid = "m2", date = "2026-12-08", title = "Sports day"))

        // The first sync from the first database pushes both new meetings, so it reports 2.
        assertEquals(2, syncA.syncStaffMeetings())
        assertEquals(listOf("Exam planning", "Sports day"), cloud.rows("staff_meetings").map { it.getString("title") }.sorted())
        syncB.syncStaffMeetings()
        val onB = b.staffCommsDao().observeMeetings().first()
        // observeMeetings lists the later-dated meeting first, so the order is the reverse of the
        // sorted titles above.
        assertEquals(listOf("Sports day", "Exam planning"), onB.map { it.title })

        b.staffCommsDao().upsertMeeting(onB.first { it.uid == "m1" }.copy(notes = "Duties fixed"))
        // The second database must push its edit before the first pulls; if the two syncs ran the
        // other way round, the first would keep the old notes.
        syncB.syncStaffMeetings()
        syncA.syncStaffMeetings()
        assertEquals("Duties fixed", a.staffCommsDao().observeMeetings().first().first { it.uid == "m1" }.notes)
    }
}
