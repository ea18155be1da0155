/*
 * The answers of the two sign-in checks: the local one against the phone's users (LoginResult) and
 * the cloud's password sign-in (CloudSignIn).
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.entity.UserEntity

/** Outcome of signing in against the users stored on this phone. */
sealed class LoginResult {
    /** The password matched an active [user]. */
    data class Success(val user: UserEntity) : LoginResult()

    /** No such user, or no stored password, or a different one. */
    data object InvalidCredentials : LoginResult()

    /** The password matched but the account is disabled. */
    data object AccountDisabled : LoginResult()
}

/** Outcome of the cloud's password sign-in. */
sealed class CloudSignIn {
    /** Accepted; [user] is this phone's copy of the login. */
    data class Ok(val user: UserEntity) : CloudSignIn()

    /** Unknown login or wrong password. */
    data object WrongPassword : CloudSignIn()

    /** The login is disabled. */
    data object Disabled : CloudSignIn()

    /** The cloud held the login back, with its own [message]. */
    data class Refused(val message: String) : CloudSignIn()

    /** The cloud is not set up, or answered with an error of its own. */
    data object NotAvailable : CloudSignIn()
}
