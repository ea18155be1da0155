/*
 * Checks that an administrator's password reset reaches the cloud (also for a login the cloud
 * does not have yet) and the phone's cached password.
 */
package com.sollelor.juniorcollege.data.repository

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.local.inMemoryDb
import com.sollelor.juniorcollege.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    private val cloud = CloudStandIn().start().pointAppHere()

    @After
    fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    @Test
    fun resetSetsTheNewPasswordInTheCloudAndOnThePhone() = runBlocking {
        val db = inMemoryDb()
        val service = AuthService(db.userDao(), db.auditLogDao())
        val api = CloudApi()
        cloud.addLogin("asha", "river2024")
        db.userDao().upsert(UserEntity(username = "asha", fullName = "Asha Roy", passwordHash = PasswordHash.hash("river2024")))

        service.resetOtherUserPassword("req-1", "asha", "temp5678", "Principal")
        assertTrue(api.signIn("asha", "temp5678").ok)
        assertFalse(api.signIn("asha", "river2024").ok)
        val sync = SyncRepository(db, ApplicationProvider.getApplicationContext())
        assertTrue(AuthRepository(db.userDao(), db.auditLogDao(), db.officeDao(), sync).login("asha", "temp5678") is LoginResult.Success)

        // A person with no cloud login yet gets one with the new password.
        service.resetOtherUserPassword("req-2", "dev", "temp9012", "Principal")
        assertTrue(api.signIn("dev", "temp9012").ok)
        assertEquals(2, db.auditLogDao().getAllForSync().count { it.action == "PASSWORD_RESET" })
    }
}
