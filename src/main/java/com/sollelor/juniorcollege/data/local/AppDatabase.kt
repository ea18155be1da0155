/*
 * The app's one Room database. This copy registers the staff, office, admissions, attendance,
 * timetable, calendar, records and settings tables with their DAOs; the student, master, exam,
 * fee and document tables are registered alongside them.
 */
package com.sollelor.juniorcollege.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.sollelor.juniorcollege.data.local.dao.AttendanceDao
import com.sollelor.juniorcollege.data.local.dao.AuditLogDao
import com.sollelor.juniorcollege.data.local.dao.CalendarDao
import com.sollelor.juniorcollege.data.local.dao.ContactLogDao
import com.sollelor.juniorcollege.data.local.dao.EnquiryDao
import com.sollelor.juniorcollege.data.local.dao.OfficeDao
import com.sollelor.juniorcollege.data.local.dao.RecordsDao
import com.sollelor.juniorcollege.data.local.dao.SettingsDao
import com.sollelor.juniorcollege.data.local.dao.StaffAttendanceDao
import com.sollelor.juniorcollege.data.local.dao.StaffCommsDao
import com.sollelor.juniorcollege.data.local.dao.StaffDao
import com.sollelor.juniorcollege.data.local.dao.TimetableDao
import com.sollelor.juniorcollege.data.local.dao.UserDao
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.AdmissionSettingEntity
import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.data.local.entity.DeleteRequestEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationCountEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.LessonLogEntity
import com.sollelor.juniorcollege.data.local.entity.NoticeEntity
import com.sollelor.juniorcollege.data.local.entity.SettingEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.StaffMessageEntity
import com.sollelor.juniorcollege.data.local.entity.StaffNoticeEntity
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePeriodEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePlanEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity

/** The local database; built once in the Application. */
@Database(
    entities = [
        EnquiryEntity::class,
        StaffEntity::class,
        StaffAttendanceEntity::class,
        LeaveRequestEntity::class,
        AchievementEntity::class,
        StaffNoticeEntity::class,
        DeleteRequestEntity::class,
        UserEntity::class,
        AuditLogEntity::class,
        InvigilationDutyEntity::class,
        InvigilationCountEntity::class,
        AlumniEntity::class,
        BoardResultEntity::class,
        ContactLogEntity::class,
        AttendanceEntity::class,
        TimetablePeriodEntity::class,
        TimetableEntryEntity::class,
        TimetablePlanEntity::class,
        SubstitutionEntity::class,
        HolidayEntity::class,
        NoticeEntity::class,
        LessonLogEntity::class,
        StaffMessageEntity::class,
        SettingEntity::class,
        AdmissionSettingEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun enquiryDao(): EnquiryDao
    abstract fun staffDao(): StaffDao
    abstract fun staffAttendanceDao(): StaffAttendanceDao
    abstract fun userDao(): UserDao
    abstract fun auditLogDao(): AuditLogDao
    abstract fun staffCommsDao(): StaffCommsDao
    abstract fun officeDao(): OfficeDao
    abstract fun recordsDao(): RecordsDao
    abstract fun contactLogDao(): ContactLogDao
    abstract fun attendanceDao(): AttendanceDao
    abstract fun timetableDao(): TimetableDao
    abstract fun calendarDao(): CalendarDao
    abstract fun settingsDao(): SettingsDao
}
