/*
 * Reads and writes key/value settings: the app settings (timetable bells and layout, record
 * locks, …) and the admissions settings shared with the cloud.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.AdmissionSettingEntity
import com.sollelor.juniorcollege.data.local.entity.SettingEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SettingsDao {
    /** The value of one setting; null while it is unset. */
    @Query("SELECT value FROM settings WHERE `key` = :key")
    fun observeValue(key: String): Flow<String?>

    @Query("SELECT value FROM settings WHERE `key` = :key")
    suspend fun getValue(key: String): String?

    @Upsert
    suspend fun put(setting: SettingEntity)

    @Query("SELECT * FROM admission_settings")
    fun observeAdmissionSettings(): Flow<List<AdmissionSettingEntity>>

    @Query("SELECT * FROM admission_settings")
    suspend fun getAdmissionSettings(): List<AdmissionSettingEntity>

    @Upsert
    suspend fun putAdmissionSettings(settings: List<AdmissionSettingEntity>)
}
