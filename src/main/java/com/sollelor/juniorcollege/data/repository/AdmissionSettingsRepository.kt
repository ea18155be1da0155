/*
 * The admissions settings (session, contacts, …) as one key/value map, and the session to use
 * while none is set.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.SettingsDao
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Reads the admissions settings. */
class AdmissionSettingsRepository(private val dao: SettingsDao) {

    /** Every admissions setting, key to value. */
    fun observe(): Flow<Map<String, String>> =
        dao.observeAdmissionSettings().map { rows -> rows.associate { it.key to it.value } }

    companion object {
        /** The session that starts this calendar year, e.g. "2026-27". */
        fun defaultSession(): String {
            val y = LocalDate.now().year
            return "$y-%02d".format((y + 1) % 100)
        }
    }
}
