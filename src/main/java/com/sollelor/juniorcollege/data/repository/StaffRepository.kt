/*
 * The staff directory for the screens: every member of staff who is not deleted, by name.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.StaffDao
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import kotlinx.coroutines.flow.Flow

/** Reads the staff directory. */
class StaffRepository(private val dao: StaffDao) {

    /** Staff not deleted (active or not), by name. */
    fun observeAll(): Flow<List<StaffEntity>> = dao.observeAll()

    /** One member of staff by id, or null. */
    suspend fun getById(id: Long): StaffEntity? = dao.getById(id)

    /** Adds or updates a member of staff, stamping the change time. */
    suspend fun save(staff: StaffEntity) {
        dao.upsert(staff.copy(updatedAt = System.currentTimeMillis()))
    }
}
