/*
 * Drives MainActivity under Robolectric with a PIN set on the app's lock and checks the gate the
 * lock screen keeps. Only the right PIN clears "App locked", a third wrong PIN starts a wait that
 * refuses even the right PIN until the stored tries are reset, and staying away longer than the
 * timeout locks the app again. Each test sets the PIN through app.appLock before launching, so the
 * lock screen is the first thing MainActivity shows, and the screen is driven through enter.
 */
package com.sollelor.juniorcollege

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.ui.screens.security.AppLockState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockGateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    /**
     * Types into the field labelled PIN and then presses Unlock, the same two steps a user takes.
     */
    private fun enter(pin: String) {
        rule.onNodeWithText("PIN").performTextInput(pin)
        rule.onNodeWithText("Unlock").performClick()
    }

    @Test fun aSetPinLocksTheStartAndOnlyTheRightPinOpens() {
        app.appLock.setPin("2468")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("App locked").assertExists()
            enter("1357")
            rule.onNodeWithText("Wrong PIN.").assertExists()
            rule.onNodeWithText("App locked").assertExists()
            enter("2468")
            rule.onNodeWithText("App locked").assertDoesNotExist()
        }
    }

    /**
     * Three wrong PINs in a row start a 5 s wait, and a right PIN during that wait is refused with
     * its own message.
     */
    @Test fun thirdWrongPinStartsAWaitThatHoldsEvenTheRightPin() {
        app.appLock.setPin("2468")
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(2) { enter("1111") }
            enter("1111")
            rule.onNodeWithText("Wrong PIN. Try again in 5 s.").assertExists()
            enter("2468")
            rule.onNodeWithText("Too many wrong tries. Try again in 5 s.").assertExists()
            // Writes the stored tries directly, so the test does not have to sleep through the 5 s
            // wait.
            AppLockState.saveTries(app, 3, 0L) // the wait is over
            enter("2468")
            rule.onNodeWithText("App locked").assertDoesNotExist()
        }
    }

    /**
     * CREATED and then RESUMED stand for leaving the app and coming back to it.
     */
    @Test fun leavingTheAppForTheTimeoutLocksItAgain() {
        app.appLock.setPin("2468")
        app.appLock.timeoutSeconds = 60
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            enter("2468")
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText("App locked").assertDoesNotExist() // back within a minute
            scenario.moveToState(Lifecycle.State.CREATED)
            // Backdates the moment the app was left by 61 s, one second past the 60 s timeout, so
            // the next resume counts as a return after the timeout.
            AppLockState.saveLeftAt(app, System.currentTimeMillis() - 61_000)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText("App locked").assertExists()
        }
    }
}
