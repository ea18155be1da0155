/*
 * One member of staff: profile fields shown in the Staff Directory, the classes they teach as a
 * comma-joined list, and the app login linked to them. Rows are soft-deleted, can be made inactive,
 * and carry a remoteId for sync.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A member of the college staff. */
@Entity(tableName = "staff", indices = [Index("remoteId")])
data class StaffEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val staffName: String = "",
    val designation: String = "",
    val phone: String = "",
    /** Subjects taught, free text. */
    val subjects: String = "",
    /** Classes taught, comma-joined "Class Stream" names. */
    val classesTaught: String = "",
    /** Date of joining (yyyy-MM-dd). */
    val dateOfJoining: String = "",
    /** Date of birth (yyyy-MM-dd). */
    val dob: String = "",
    val fatherName: String = "",
    val address: String = "",
    /** Username of the app login linked to this person; blank when none. */
    val login: String = "",
    val isActive: Boolean = true,
    val isDeleted: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
) {
    /** True when an app login is linked. */
    fun hasLogin(): Boolean = login.isNotBlank()

    /** The classes taught, trimmed, blanks dropped; "XI Sci, ,XII Arts" gives [XI Sci, XII Arts]. */
    fun classList(): List<String> = classesTaught.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * True when the date of birth falls on [month] and [day] (two-digit strings such as "03",
     * "07"). The date of birth may be yyyy-MM-dd or dd-MM-yyyy (also with '/' or '.').
     */
    fun birthdayOn(month: String, day: String): Boolean {
        val parts = dob.trim().split('-', '/', '.')
        if (parts.size != 3) return false
        val (d, m) = if (parts[0].length == 4) parts[2] to parts[1] else parts[0] to parts[1]
        val mi = m.toIntOrNull() ?: return false
        val di = d.toIntOrNull() ?: return false
        return mi == month.toIntOrNull() && di == day.toIntOrNull()
    }
}
