/*
 * Stores exam rooms with a trimmed, case-insensitively unique name and never removes rows: delete
 * only sets isDeleted and stamps updatedAt. upsert does all the name checks and revives a deleted
 * row with the same name instead of adding a second row for that name.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.ExamRoomDao
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity

class ExamRoomRepository(private val dao: ExamRoomDao) {

    fun observeAll() = dao.observeAll()

    /** Inserts when [existing] is null, otherwise updates. Returns false if the name collides. */
    suspend fun upsert(
        name: String,
        capacity: Int,
        existing: ExamRoomEntity?,
    ): Boolean {
        val clean = name.trim()
        if (clean.isEmpty()) return false
        val now = System.currentTimeMillis()
        // Re-reads the edited row so the copy below starts from the stored values, falling back to
        // the caller's object if no stored row is found.
        val base = existing?.let { dao.findById(it.id) ?: it }

        // Uniqueness check by name (case-insensitive), ignoring the row being edited
        val sameName = dao.findByNameIgnoreCase(clean)
        if (base != null) {
            if (sameName != null && sameName.id != base.id) {
                if (!sameName.isDeleted) {
                    return false
                }
                // Renaming onto a deleted room's name retires the edited row and revives the
                // deleted one with the new capacity, so one row keeps the name. Editing room 3 to
                // "hall b" when deleted room 7 is "Hall B" flags 3 and reactivates 7 as "hall b".
                dao.upsert(base.copy(isDeleted = true, updatedAt = now))
                dao.upsert(
                    sameName.copy(
                        name = clean,
                        capacity = capacity,
                        updatedAt = now,
                        isDeleted = false,
                    ),
                )
                return true
            }
            dao.upsert(base.copy(name = clean, capacity = capacity, updatedAt = now, isDeleted = false))
        } else {
            if (sameName != null && !sameName.isDeleted) return false
            // With no live clash, a deleted row of that name is reused with its id kept, and a new
            // entity is built otherwise.
            val row = sameName ?: ExamRoomEntity(name = clean, capacity = capacity)
            dao.upsert(row.copy(name = clean, capacity = capacity, updatedAt = now, isDeleted = false))
        }
        return true
    }

    suspend fun delete(room: ExamRoomEntity) {
        dao.upsert(room.copy(isDeleted = true, updatedAt = System.currentTimeMillis()))
    }
}
