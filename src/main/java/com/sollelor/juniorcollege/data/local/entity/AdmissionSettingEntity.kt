/*
 * One admissions setting as a key/value text pair, e.g. "session" or "site:contacts". Kept apart
 * from the app settings because they are shared with the cloud.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An admissions setting. */
@Entity(tableName = "admission_settings")
data class AdmissionSettingEntity(
    @PrimaryKey val key: String,
    val value: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
)
