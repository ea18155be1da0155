/*
 * Keeps the signed-in session in a DataStore preferences file: the user's id, name and role, the
 * time of the sign-in and the account's signed-out stamp at that time. The flows read it through
 * the session collectors; login writes every key in one edit and logout removes them all.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

private val Context.sessionStore by preferencesDataStore(name = "sollelor_session")

/** The signed-in user of this device, kept across restarts until [logout]. */
class SessionManager(context: Context) {
    private val store = context.applicationContext.sessionStore

    /** Id of the signed-in user. */
    val KEY_USER_ID: Preferences.Key<Long> = longPreferencesKey("user_id")

    /** Wall-clock millis of the sign-in. */
    val KEY_LOGIN_AT: Preferences.Key<Long> = longPreferencesKey("login_at")

    private val keyUserName = stringPreferencesKey("user_name")
    private val keyRole = stringPreferencesKey("role")
    private val keySignedOutAt = longPreferencesKey("signed_out_at")

    /** Id of the signed-in user; null when nobody is signed in. */
    val userId: Flow<Long?> = flow { store.data.collect(SessionUserIdCollector(this, this@SessionManager)) }

    /** When the current session started; 0 when nobody is signed in. */
    val loginAt: Flow<Long> = flow { store.data.collect(SessionLoginAtCollector(this, this@SessionManager)) }

    /** Full name of the signed-in user; null when nobody is signed in. */
    val loggedInUserName: Flow<String?> = store.data.map { it[keyUserName] }

    /** Role name of the signed-in user; null when nobody is signed in. */
    val role: Flow<String?> = store.data.map { it[keyRole] }

    /** Same as [loggedInUserName]. */
    fun getUserName(): Flow<String?> = loggedInUserName

    /** Starts a session for the user. */
    suspend fun login(userId: Long, fullName: String, role: String, signedOutAt: Long?) {
        store.edit {
            it[KEY_USER_ID] = userId
            it[keyUserName] = fullName
            it[keyRole] = role
            it[KEY_LOGIN_AT] = System.currentTimeMillis()
            if (signedOutAt != null) it[keySignedOutAt] = signedOutAt else it.remove(keySignedOutAt)
        }
    }

    /** Ends the session. */
    suspend fun logout() {
        store.edit { it.clear() }
    }
}
