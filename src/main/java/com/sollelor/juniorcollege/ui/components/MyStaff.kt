/*
 * The signed-in user's own Staff Directory record, found through the login username that the
 * directory links to it ("Staff Directory → Login username").
 */
package com.sollelor.juniorcollege.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StaffEntity

/** The staff record linked to the signed-in login; null when none is linked or nobody is signed in. */
@Composable
fun rememberMyStaff(): StaffEntity? {
    val app = LocalContext.current.applicationContext as SollelorApp
    val userId by app.sessionManager.userId.collectAsState(initial = null)
    val staff by remember(app) { app.staffRepository.observeAll() }.collectAsState(initial = emptyList())
    val username by produceState<String?>(null, userId) {
        value = userId?.let { app.database.userDao().findById(it)?.username }
    }
    val login = username?.trim()?.lowercase() ?: return null
    return staff.firstOrNull { !it.isDeleted && it.login.trim().lowercase() == login }
}
