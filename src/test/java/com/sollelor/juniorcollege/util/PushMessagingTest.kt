package com.sollelor.juniorcollege.util

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    private val cloud = CloudStandIn().start().pointAppHere()
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @After
    fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    @Test
    fun staffMessagesMissedOfflineAreShownOnceAfterASync() = runBlocking {
        // Notification permission is granted so that notifications can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = app.database.userDao().upsert(UserEntity(username = "asha", fullName = "Asha Das"))
        // Logs in as a STAFF user whose full name is "Asha Das".
        app.sessionManager.login(id, "Asha Das", "STAFF", null)
        val now = System.currentTimeMillis()
        cloud.putRow("staff_messages", JSONObject().put("uid", "m1").put("title", "Staff meeting")
            .put("body", "At 4 pm").put("sent_by", "Principal").put("created_at", now), "uid")
        // The sender matches the logged-in name except for case, and this message must not add a
        // notification.
        cloud.putRow("staff_messages", JSONObject().put("uid", "m2").put("title", "Mine")
            .put("body", "Own message").put("sent_by", "asha das").put("created_at", now), "uid")

        assertEquals(true, app.syncRepository.syncAll().success)
        PushMessaging.show(app, "m1", "Staff meeting", "At 4 pm", "Principal")

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification must be in the tray after both the sync and the push.
        assertEquals(1, shown.size)
        // "android.title" is the notification's title extra.
        assertEquals("Staff meeting", shown.single().extras.getString("android.title"))
    }
}
