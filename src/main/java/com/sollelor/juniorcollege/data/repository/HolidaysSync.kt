/*
 * Wraps the repository's holiday sync as a callable object.
 */
package com.sollelor.juniorcollege.data.repository

internal class HolidaysSync(private val repository: SyncRepository) {
    suspend operator fun invoke() = repository.syncHolidays()
}
