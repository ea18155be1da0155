/*
 * Reads and writes app logins: one by id or username, all of them, and how many there are.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.UserEntity

@Dao
interface UserDao {
    /** Inserts or updates; returns the new row id, or -1 when an existing row was updated. */
    @Upsert
    suspend fun upsert(user: UserEntity): Long

    @Query("SELECT * FROM users WHERE id = :id")
    suspend fun findById(id: Long): UserEntity?

    /** The login with this username, ignoring case. */
    @Query("SELECT * FROM users WHERE LOWER(username) = LOWER(:username) LIMIT 1")
    suspend fun findByUsername(username: String): UserEntity?

    @Query("SELECT * FROM users ORDER BY fullName COLLATE NOCASE")
    suspend fun getAll(): List<UserEntity>

    @Query("SELECT COUNT(*) FROM users")
    suspend fun count(): Int
}
