/*
 * A login handed to a staff member: who it is for, the username and the temporary password, and
 * the phone it can be sent to. Built when logins are created or a password is reset, shown once in
 * the send-the-logins dialog and turned into a message by loginMessage.
 */
package com.sollelor.juniorcollege.ui.components

/** The login for [name]: [username] with temporary [password], to send to [phone] when known. */
data class LoginSlip(
    val name: String,
    val username: String,
    val password: String,
    val phone: String? = null,
)
