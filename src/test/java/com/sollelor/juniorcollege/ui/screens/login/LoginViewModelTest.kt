/*
 * Drives LoginViewModel through the app's own AuthRepository, SyncRepository and SessionManager
 * against the local cloud stand-in: a cloud sign-in, wrong passwords up to the 15-minute lock, a
 * disabled and a held-back login, the first-run administrator, and an unreachable cloud falling
 * back to the password cached on the phone.
 */
package com.sollelor.juniorcollege.ui.screens.login

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.local.entity.UserRole
import com.sollelor.juniorcollege.data.repository.CloudApi
import com.sollelor.juniorcollege.data.repository.PasswordHash
import com.sollelor.juniorcollege.stubs.CloudStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private var cloud = CloudStandIn().start().pointAppHere()
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @After
    fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    private fun viewModel() = LoginViewModel(app.authRepository, app.sessionManager, app.syncRepository, app)

    /** Types the credentials, taps sign in and waits for the answer. */
    private fun LoginViewModel.signIn(username: String, password: String): LoginUiState {
        onUsernameChange(username)
        onPasswordChange(password)
        login()
        val until = System.currentTimeMillis() + 20_000
        while (state.value.isLoading && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return state.value
    }

    @Test
    fun cloudSignInOpensTheSession() = runBlocking {
        cloud.addLogin("asha", "river2024")
        val s = viewModel().signIn("asha", "river2024")
        assertNull(s.error)
        assertEquals("asha", s.loggedInUser!!.username)
        assertEquals(s.loggedInUser!!.id, app.sessionManager.userId.first())
        // The password is now cached for signing in without the cloud.
        assertTrue(app.authRepository.hasCachedPassword("asha"))
    }

    @Test
    fun wrongPasswordsCountDownToTheLockAndDisabledLoginsAreNotCounted() {
        cloud.addLogin("asha", "river2024")
        cloud.addLogin("ben", "hill2024", disabled = true)
        cloud.addLogin("cara", "dune2024", refusal = "Ask the office to approve your login")
        val vm = viewModel()
        assertEquals("This account has been disabled", vm.signIn("ben", "hill2024").error)
        assertEquals("Ask the office to approve your login", vm.signIn("cara", "dune2024").error)
        assertEquals("Invalid username or password", vm.signIn("asha", "wrong1").error)
        vm.signIn("asha", "wrong2")
        assertEquals("Invalid username or password (2 tries left before a 15-minute lock)", vm.signIn("asha", "wrong3").error)
        assertEquals("Invalid username or password (1 try left before a 15-minute lock)", vm.signIn("asha", "wrong4").error)
        assertEquals("Too many wrong passwords. This username is locked on this phone for 15 minutes.", vm.signIn("asha", "wrong5").error)
        // Locked: even the right password is not sent.
        assertEquals(
            "Too many wrong passwords. Try again in 15 minutes, or tap Forgot password.",
            vm.signIn("asha", "river2024").error,
        )
        assertNull(vm.state.value.loggedInUser)
    }

    @Test
    fun theFirstSignInOnAnEmptyPhoneAndCloudMakesTheAdministrator() = runBlocking {
        val s = viewModel().signIn("principal", "start2024")
        assertEquals(UserRole.ADMIN, s.loggedInUser!!.role)
        assertTrue(app.syncRepository.syncAll().success)
        assertTrue(CloudApi().signIn("principal", "start2024").ok)
        // With a login in the cloud, a new name is no longer taken as the administrator.
        assertEquals("Invalid username or password", viewModel().signIn("intruder", "start2024").error)
    }

    @Test
    fun unreachableCloudFallsBackToTheCachedPasswordAndMakesTheLoginLater() = runBlocking {
        app.database.userDao().upsert(UserEntity(username = "mira", fullName = "Mira Sen", passwordHash = PasswordHash.hash("lake2024")))
        cloud.stop()
        val s = viewModel().signIn("mira", "lake2024")
        assertNull(s.error)
        assertEquals("Mira Sen", s.loggedInUser!!.fullName)

        // Once the cloud is back, the next sync makes the remembered login there.
        cloud = CloudStandIn().start().pointAppHere()
        assertTrue(app.syncRepository.syncAll().success)
        assertTrue(CloudApi().signIn("mira", "lake2024").ok)
    }
}
