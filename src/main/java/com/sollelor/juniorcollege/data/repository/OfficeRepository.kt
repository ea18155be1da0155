/*
 * The office's staff-side records for the screens: student achievements, staff leave requests,
 * the lesson log, logins looked up for a password reset, and the review of requests. Deleting only
 * marks the row deleted; saves are stamped with the time of the change.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.OfficeDao
import com.sollelor.juniorcollege.data.local.dao.UserDao
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.LessonLogEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import kotlinx.coroutines.flow.Flow

/** Reads and writes the office records. */
class OfficeRepository(private val dao: OfficeDao, private val userDao: UserDao) {

    /** Live achievements, newest first. */
    fun observeAchievements(): Flow<List<AchievementEntity>> = dao.observeAchievements()

    /** Saves [a] as last saved by [userName]. */
    suspend fun saveAchievement(a: AchievementEntity, userName: String) =
        dao.upsertAchievement(a.copy(createdBy = userName, updatedAt = System.currentTimeMillis()))

    /** Marks [a] deleted. */
    suspend fun deleteAchievement(a: AchievementEntity) = dao.softDeleteAchievement(a.uid, System.currentTimeMillis())

    /** Live leave requests, latest start first. */
    fun observeLeaves(): Flow<List<LeaveRequestEntity>> = dao.observeLeaves()

    /** Saves [l] (a new request when its id is 0). */
    suspend fun saveLeave(l: LeaveRequestEntity) {
        dao.upsertLeave(l.copy(updatedAt = System.currentTimeMillis()))
    }

    /** Live lesson-log lines, newest first. */
    fun observeLessons(): Flow<List<LessonLogEntity>> = dao.observeLessons()

    /** The login named [username] (any case), or null. */
    suspend fun getUserByUsername(username: String): UserEntity? = userDao.findByUsername(username)

    /** Saves a login. */
    suspend fun upsertUser(u: UserEntity) {
        userDao.upsert(u.copy(updatedAt = System.currentTimeMillis()))
    }

    /** Records that [by] reviewed request [uid] with [status] (RESOLVED or DISMISSED). */
    suspend fun reviewDeleteRequest(uid: String, status: String, by: String) =
        dao.reviewDeleteRequest(uid, status, by, System.currentTimeMillis())
}
