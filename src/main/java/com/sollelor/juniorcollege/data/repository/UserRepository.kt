/*
 * App logins for the screens that list staff users.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.UserDao
import com.sollelor.juniorcollege.data.local.entity.UserEntity

/** Reads app logins. */
class UserRepository(private val dao: UserDao) {

    /** Every login, by full name. */
    suspend fun getAllUsers(): List<UserEntity> = dao.getAll()
}
