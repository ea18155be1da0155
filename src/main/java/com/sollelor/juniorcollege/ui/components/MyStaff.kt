/*
 * The signed-in user's own staff record: the staff row whose login names the user's username
 * (Staff Directory -> Login username). Screens use it to preselect the user and to let staff act
 * on their own rows.
 */
package com.sollelor.juniorcollege.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import kotlinx.coroutines.flow.collectLatest

/** The staff record linked to the signed-in login, or null (none linked, or still loading). */
@Composable
fun rememberMyStaff(): StaffEntity? {
    val app = LocalContext.current.applicationContext as SollelorApp
    val me by produceState<StaffEntity?>(null, app) {
        app.sessionManager.userId.collectLatest { id ->
            val login = id?.let { app.database.userDao().findById(it) }?.username
            value = login?.takeIf { it.isNotBlank() }?.let { app.database.staffDao().findByLogin(it) }
        }
    }
    return me
}
