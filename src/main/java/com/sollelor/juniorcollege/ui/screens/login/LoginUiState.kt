/*
 * What the login screen shows: the typed username and password, whether a sign-in is running,
 * the error to show, and the user once signed in.
 */
package com.sollelor.juniorcollege.ui.screens.login

import com.sollelor.juniorcollege.data.local.entity.UserEntity

/** State of the login screen, published by LoginViewModel. */
data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val loggedInUser: UserEntity? = null,
)
