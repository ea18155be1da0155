/*
 * One app login: username, display name, role, a cached password hash for offline sign-in, and
 * the flags the sign-in reads (active, must change password, signed-out time).
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** An app login. */
@Entity(tableName = "users", indices = [Index(value = ["username"], unique = true)])
data class UserEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val username: String,
    val fullName: String = "",
    val phone: String = "",
    val role: UserRole = UserRole.STAFF,
    /** Cached hash of the password for offline sign-in; blank when none is cached. */
    val passwordHash: String = "",
    val isActive: Boolean = true,
    /** True while the user still has a temporary password. */
    val mustChangePassword: Boolean = false,
    /** Time (epoch ms) the account was last signed out everywhere; 0 when never. */
    val signedOutAt: Long = 0,
    /** Doctor visiting services this user offers, in DoctorTiming's text form; blank when none. */
    val doctorServices: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
