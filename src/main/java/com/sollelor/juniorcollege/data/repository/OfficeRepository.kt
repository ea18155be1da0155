/*
 * The office's staff-side records for the screens: student achievements, staff leave requests,
 * the lesson log, invigilation duties and their counts, logins looked up for a password reset, and the review of requests. Deleting only
 * marks the row deleted; saves are stamped with the time of the change. Deciding a leave goes
 * through asOfficeDb, with the staff message that announces an approved leave.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.OfficeDao
import com.sollelor.juniorcollege.data.local.dao.UserDao
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationCountEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.LessonLogEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.util.OfficeLogic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.time.LocalDate
import java.time.ZoneId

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

    /** Saves lesson-log line [l] as written by [userName]. */
    suspend fun saveLesson(l: LessonLogEntity, userName: String) =
        dao.upsertLesson(l.copy(createdBy = userName, updatedAt = System.currentTimeMillis()))

    /** Live invigilation duties of the exam named [examName]. */
    fun observeDuties(examName: String): Flow<List<InvigilationDutyEntity>> = dao.observeDuties(examName)

    /** Live duty counts per member of staff, most first. */
    fun observeDutyCounts(): Flow<List<InvigilationCountEntity>> = dao.observeDutyCounts()

    /** Saves duty [d] and adds one to its staff member's duty count. */
    suspend fun addDuty(d: InvigilationDutyEntity) {
        dao.upsertDuties(listOf(d.copy(updatedAt = System.currentTimeMillis())))
        val old = dao.observeDutyCounts().first().firstOrNull { it.staffId == d.staffId }
        dao.upsertDutyCounts(listOf(InvigilationCountEntity(d.staffId, d.staffName, (old?.duties ?: 0) + 1)))
    }

    /** The login named [username] (any case), or null. */
    suspend fun getUserByUsername(username: String): UserEntity? = userDao.findByUsername(username)

    /** Saves a login. */
    suspend fun upsertUser(u: UserEntity) {
        userDao.upsert(u.copy(updatedAt = System.currentTimeMillis()))
    }

    /** Records that [by] reviewed request [uid] with [status] (RESOLVED or DISMISSED). */
    suspend fun reviewDeleteRequest(uid: String, status: String, by: String) =
        dao.reviewDeleteRequest(uid, status, by, System.currentTimeMillis())

    /** The writes of a leave decision ([OfficeLogic.decideLeaveAuto]) over this repository's tables. */
    fun asOfficeDb(): OfficeLogic.OfficeDb = object : OfficeLogic.OfficeDb {
        override suspend fun saveLeave(l: LeaveRequestEntity) = this@OfficeRepository.saveLeave(l)
        override suspend fun holidayDates(): Set<String> = dao.holidayDates().toSet()
        override suspend fun markLeave(staffId: Long, dates: List<String>, note: String) =
            dao.upsertStaffMarks(dates.map { d ->
                // One mark per staff member and day: the day's mark is replaced, keeping its id.
                val old = dao.findStaffMark(staffId, d)
                StaffAttendanceEntity(old?.id ?: 0L, staffId, d, StaffAttendanceStatus.LEAVE, note, source = "LEAVE", remoteId = old?.remoteId)
            })
        override suspend fun clearLeave(staffId: Long, from: String, to: String) = dao.deleteStaffLeaveMarks(staffId, from, to)
    }

    /** The staff message announcing leave [l], set for 7 a.m. on its first day. */
    fun scheduleLeaveMessage(l: LeaveRequestEntity): OfficeLogic.ScheduledMessage {
        val at = try {
            LocalDate.parse(l.fromDate).atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) { System.currentTimeMillis() }
        val days = OfficeLogic.leaveDates(l.fromDate, l.toDate, emptySet()).size
        return OfficeLogic.ScheduledMessage(
            leaveMessageId(l.id), "On leave: ${l.staffName}",
            "${l.staffName} is on leave from ${l.fromDate} to ${l.toDate} ($days working day(s)).", at,
        )
    }

    /** The id of the scheduled message of leave request [id], to withdraw it. */
    fun clearScheduledLeaveMessage(id: Long): String = leaveMessageId(id)

    private fun leaveMessageId(id: Long) = "leave-$id"
}
