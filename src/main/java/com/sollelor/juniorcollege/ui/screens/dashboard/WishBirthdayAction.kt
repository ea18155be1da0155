/*
 * Builds a click handler that sends a staff member a birthday greeting with their name through
 * ContactActions.openWhatsApp using st.phone, and shows a short toast when that call returns
 * false. Nothing runs until the returned lambda is invoked.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import android.content.Context
import android.widget.Toast
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.util.ContactActions

private fun WishBirthdayAction(
    st: StaffEntity,
    context: Context
): () -> Unit = {
    val msg = "Dear ${st.staffName}, wishing you a very Happy Birthday from all of us at Greenfield Academy! 🎂"
    if (!ContactActions.openWhatsApp(context, st.phone, msg))
        Toast.makeText(context, "No valid phone number", Toast.LENGTH_SHORT).show()
}
