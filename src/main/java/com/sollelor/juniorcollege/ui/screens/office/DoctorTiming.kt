/*
 * Doctor visiting services kept on logins (UserEntity.doctorServices) and the note shown after a
 * medical leave is approved. The text form is one service per line (or separated by ';'), each
 * "name" or "name: timing".
 */
package com.sollelor.juniorcollege.ui.screens.office

import com.sollelor.juniorcollege.data.local.entity.UserEntity

/** Reads doctor services and sums them up for the leave helper. */
object DoctorTiming {
    /** The services in [s], trimmed, blanks dropped. */
    fun parseServices(s: String): List<String> =
        s.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * What the office is told after deciding a leave: for [medical] leave, the doctors among
     * [users] and their services, or that none are on record.
     */
    fun leaveHelperSummary(medical: Boolean, users: List<UserEntity>): String {
        if (!medical) return "Leave approved."
        if (users.isEmpty()) return "Medical leave approved. No doctor services on record."
        return "Medical leave approved. Doctors: " + users.joinToString("; ") { u ->
            "${u.fullName.ifBlank { u.username }} (${parseServices(u.doctorServices).joinToString(", ")})"
        }
    }
}
