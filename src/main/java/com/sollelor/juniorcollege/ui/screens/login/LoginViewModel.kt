/*
 * Runs the login screen: one state flow holds the typed username and password, the loading flag,
 * the error text and the signed-in user, and the screen observes it. Editing either field clears
 * the error. login() checks the input and the per-phone lock, then in a coroutine asks the cloud
 * first. Depending on the answer, it signs in, shows an error, or falls through to a sync, a local
 * check and finally an online password check. Every success ends in signedIn and every wrong
 * password in wrong, so session start and lock counting each live in one place.
 */
package com.sollelor.juniorcollege.ui.screens.login

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.data.repository.AuthRepository
import com.sollelor.juniorcollege.data.repository.CloudSignIn
import com.sollelor.juniorcollege.data.repository.LoginResult
import com.sollelor.juniorcollege.data.repository.SyncRepository
import com.sollelor.juniorcollege.util.PasswordRules
import com.sollelor.juniorcollege.util.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Login flow:
 *
 *  1. The cloud is asked first. An accepted sign-in syncs, then signs in with the freshest local
 *     copy of the user. A rejected password may still pass as the first-run admin (while the
 *     cloud has no logins) or as a login that is not yet in the cloud.
 *
 *  2. When the cloud is not available, a sync is tried and the password is checked against the
 *     local store. If that fails, the password is checked online; without internet and without a
 *     cached password the user is told to connect.
 *
 * Too many wrong passwords on this device lock that username for 15 minutes.
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val sessionManager: SessionManager,
    private val syncRepository: SyncRepository,
    private val context: Context
) : ViewModel() {

    /**
     * Only this class writes the state; the screen gets it read-only through state.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    fun onUsernameChange(value: String) {
        // Clearing the error on each edit removes a stale message as soon as the user types.
        _state.value = _state.value.copy(username = value, error = null)
    }

    fun onPasswordChange(value: String) {
        _state.value = _state.value.copy(password = value, error = null)
    }

    /** Starts the session, logs the sign-in when [how] is given, and publishes the user. */
    private suspend fun signedIn(user: UserEntity, how: String?) {
        // PasswordRules is told of the success for this username before the session opens, next to
        // the wrongPassword and lockedMinutes calls that track failures per username.
        PasswordRules.signedIn(context, user.username)
        sessionManager.login(user.id, user.fullName, user.role.name, user.signedOutAt)
        if (how != null) {
            // A failed audit log must not block the sign-in.
            runCatching { authRepository.log(user, "LOGIN", how) }
        }
        // The user is published last, so the screen sees loggedInUser only after the session and
        // audit log calls have run.
        _state.value = _state.value.copy(isLoading = false, loggedInUser = user)
    }

    /** Counts a wrong password and shows how many tries are left before the lock. */
    private fun wrong(username: String) {
        // The count returned as left picks the message: 0 gives the lock message, 1 gives "1 try
        // left", 2 gives "2 tries left", and 3 or more gives the plain message.
        val left = PasswordRules.wrongPassword(context, username)
        _state.value = _state.value.copy(
            isLoading = false,
            error = when {
                left == 0 -> "Too many wrong passwords. This username is locked on this phone for 15 minutes."
                left <= 2 -> "Invalid username or password ($left ${if (left == 1) "try" else "tries"} left before a 15-minute lock)"
                else -> "Invalid username or password"
            }
        )
    }

    fun login() {
        val current = _state.value
        // Blank input returns before the lock check and any network call, so it never counts as a
        // wrong password.
        if (current.username.isBlank() || current.password.isBlank()) {
            _state.value = current.copy(error = "Please enter both username and password")
            return
        }
        // A locked username stops here without a cloud request; for example, mins 1 reads "1
        // minute" and mins 5 reads "5 minutes".
        PasswordRules.lockedMinutes(context, current.username).takeIf { it > 0 }?.let { mins ->
            _state.value = current.copy(
                error = "Too many wrong passwords. Try again in $mins minute${if (mins == 1) "" else "s"}, or tap Forgot password."
            )
            return
        }
        viewModelScope.launch {
            // Every branch below uses the snapshot in current, so edits typed while loading do not
            // change which credentials are checked.
            _state.value = current.copy(isLoading = true, error = null)
            // null when the cloud could not be reached in time or the call failed.
            val cloud = withTimeoutOrNull(10_000) {
                runCatching { authRepository.cloudSignIn(current.username, current.password) }
            }?.getOrNull()
            when (cloud) {
                is CloudSignIn.Ok -> {
                    // The sync is best effort, capped at 8 seconds with errors swallowed;
                    // rereading by id lets the synced local copy win, falling back to the cloud's
                    // user.
                    runCatching { withTimeoutOrNull(8_000) { syncRepository.syncNow() } }
                    val fresh = authRepository.getUserById(cloud.user.id) ?: cloud.user
                    signedIn(fresh, "Signed in")
                    return@launch
                }
                CloudSignIn.WrongPassword -> {
                    // The bootstrap admin is only accepted while the cloud has no logins yet.
                    if (authRepository.isFirstRunAdmin(current.username, current.password) &&
                        syncRepository.cloudHasNoLogins()
                    ) {
                        // Even the first-run admin must pass the local login; if it does not, the
                        // not-yet-in-cloud check below still runs.
                        val first = authRepository.login(current.username, current.password)
                        if (first is LoginResult.Success) {
                            signedIn(first.user, null)
                            return@launch
                        }
                    }
                    // A password the cloud rejected counts as wrong unless isNotYetInCloud accepts
                    // this username and password.
                    if (!authRepository.isNotYetInCloud(current.username, current.password)) {
                        wrong(current.username)
                        return@launch
                    }
                    val local = authRepository.login(current.username, current.password)
                    if (local !is LoginResult.Success) {
                        wrong(current.username)
                        return@launch
                    }
                    syncRepository.rememberOfflineSignIn(current.username, current.password)
                    signedIn(local.user, "Signed in (login not yet in the cloud)")
                    return@launch
                }
                CloudSignIn.Disabled -> {
                    // A disabled account does not call wrong, so it is not counted toward the
                    // lock.
                    _state.value = _state.value.copy(isLoading = false, error = "This account has been disabled")
                    return@launch
                }
                is CloudSignIn.Refused -> {
                    // The cloud's own refusal text is shown as is, with no try counted.
                    _state.value = _state.value.copy(isLoading = false, error = cloud.message)
                    return@launch
                }
                // Both outcomes reach the local path; only null (no answer at all) later triggers
                // rememberOfflineSignIn.
                CloudSignIn.NotAvailable, null -> Unit
            }

            // The sync runs before the local check so that the check uses the freshest stored
            // password and account state.
            runCatching { withTimeoutOrNull(8_000) { syncRepository.syncNow() } }
            when (val result = authRepository.login(current.username, current.password)) {
                is LoginResult.Success -> {
                    // An explicit NotAvailable leaves cloud non-null, so only a timeout or failure
                    // records the offline sign-in.
                    if (cloud == null) {
                        syncRepository.rememberOfflineSignIn(current.username, current.password)
                    }
                    signedIn(result.user, null)
                }
                LoginResult.InvalidCredentials -> {
                    val outcome = withTimeoutOrNull(8_000) {
                        runCatching { authRepository.verifyPasswordOnline(current.username, current.password) }
                    }
                    val online = outcome?.getOrNull()
                    // The result is unreachable when the check timed out (outcome null) or threw;
                    // a completed check that returns null means the password was not verified.
                    val unreachable = outcome == null || outcome.isFailure
                    // With a cached password, an unreachable check falls through to wrong below
                    // and uses up a try.
                    if (online == null && unreachable && !authRepository.hasCachedPassword(current.username)) {
                        // No internet and nothing cached to compare against.
                        _state.value = _state.value.copy(
                            isLoading = false,
                            error = "Couldn't reach the internet to check your password on this phone. Connect and try again."
                        )
                        return@launch
                    }
                    when {
                        // A null result here, whether unverified or unreachable with a cached
                        // password, counts toward the lock.
                        online == null -> wrong(current.username)
                        !online.isActive ->
                            _state.value = _state.value.copy(isLoading = false, error = "This account has been disabled")
                        else -> {
                            if (cloud == null) {
                                syncRepository.rememberOfflineSignIn(current.username, current.password)
                            }
                            // Success uses the user returned by the online check rather than a
                            // local copy.
                            signedIn(online, "Signed in (verified online)")
                        }
                    }
                }
                // The local store's disabled verdict is reported without using up a try.
                LoginResult.AccountDisabled ->
                    _state.value = _state.value.copy(isLoading = false, error = "This account has been disabled")
                else -> Unit
            }
        }
    }

    fun forgotPassword(username: String, note: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            // Whatever text the repository returns goes to onDone, which is invoked from the
            // viewModelScope coroutine.
            onDone(authRepository.requestPasswordReset(username, note))
        }
    }

}
