/*
 * Builds a click handler that opens the dialer with a staff member's phone number. Nothing runs
 * until the returned lambda is invoked.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import android.content.Context
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.util.ContactActions

/** Dials [s]'s phone through [ContactActions.call]. */
internal fun StaffCallAction(s: StaffEntity, context: Context): () -> Unit = {
    ContactActions.call(context, s.phone)
}
