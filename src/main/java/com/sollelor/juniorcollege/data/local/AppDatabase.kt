/*
 * The app's one Room database: registers every table and hands out the DAOs. The handover DAO is
 * the hand-kept HandoverDao_Impl, so Room generates no second one.
 */
package com.sollelor.juniorcollege.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.sollelor.juniorcollege.data.local.dao.AttendanceDao
import com.sollelor.juniorcollege.data.local.dao.AuditLogDao
import com.sollelor.juniorcollege.data.local.dao.CalendarDao
import com.sollelor.juniorcollege.data.local.dao.EventDao
import com.sollelor.juniorcollege.data.local.dao.ContactLogDao
import com.sollelor.juniorcollege.data.local.dao.DocumentLoanDao
import com.sollelor.juniorcollege.data.local.dao.EnquiryDao
import com.sollelor.juniorcollege.data.local.dao.ExamModuleDao
import com.sollelor.juniorcollege.data.local.dao.ExamRoomDao
import com.sollelor.juniorcollege.data.local.dao.FeeDao
import com.sollelor.juniorcollege.data.local.dao.HandoverDao
import com.sollelor.juniorcollege.data.local.dao.HandoverDao_Impl
import com.sollelor.juniorcollege.data.local.dao.MasterDao
import com.sollelor.juniorcollege.data.local.dao.OfficeDao
import com.sollelor.juniorcollege.data.local.dao.RecordsDao
import com.sollelor.juniorcollege.data.local.dao.ScholarshipDao
import com.sollelor.juniorcollege.data.local.dao.SettingsDao
import com.sollelor.juniorcollege.data.local.dao.StaffAttendanceDao
import com.sollelor.juniorcollege.data.local.dao.StaffCommsDao
import com.sollelor.juniorcollege.data.local.dao.StaffDao
import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.dao.StudentDocumentsDao
import com.sollelor.juniorcollege.data.local.dao.TimetableDao
import com.sollelor.juniorcollege.data.local.dao.UserDao
import com.sollelor.juniorcollege.data.local.entity.AcademicYearEntity
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.AdmissionSettingEntity
import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.data.local.entity.CourseEntity
import com.sollelor.juniorcollege.data.local.entity.DeleteRequestEntity
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EventEntity
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.ExamMarkEntity
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import com.sollelor.juniorcollege.data.local.entity.ExamScheduleEntity
import com.sollelor.juniorcollege.data.local.entity.FeePaymentEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationCountEntity
import com.sollelor.juniorcollege.data.local.entity.InvigilationDutyEntity
import com.sollelor.juniorcollege.data.local.entity.LeaveRequestEntity
import com.sollelor.juniorcollege.data.local.entity.LessonLogEntity
import com.sollelor.juniorcollege.data.local.entity.NoticeEntity
import com.sollelor.juniorcollege.data.local.entity.ScholarshipEntity
import com.sollelor.juniorcollege.data.local.entity.SectionEntity
import com.sollelor.juniorcollege.data.local.entity.SettingEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.StaffMeetingEntity
import com.sollelor.juniorcollege.data.local.entity.StaffMessageEntity
import com.sollelor.juniorcollege.data.local.entity.StaffNoticeEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentFeeEntity
import com.sollelor.juniorcollege.data.local.entity.StudentSubjectEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePeriodEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePlanEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity

/** The local database; build it once (in the Application) and share it. */
@Database(
    entities = [
        StudentEntity::class,
        AcademicYearEntity::class,
        ClassEntity::class,
        StreamEntity::class,
        SectionEntity::class,
        BatchEntity::class,
        CourseEntity::class,
        CollegeDetailsEntity::class,
        SubjectEntity::class,
        StudentSubjectEntity::class,
        ExamEntity::class,
        ExamMarkEntity::class,
        ExamScheduleEntity::class,
        ExamRoomEntity::class,
        StudentFeeEntity::class,
        FeePaymentEntity::class,
        StudentDocumentsEntity::class,
        DocumentLoanEntity::class,
        HandoverEntity::class,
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
        StaffMeetingEntity::class,
        SettingEntity::class,
        AdmissionSettingEntity::class,
        ScholarshipEntity::class,
        EventEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Room generates the concrete subclass, which implements every abstract DAO getter below;
 * handoverDao is the one open getter, and it builds a new HandoverDao_Impl on each call instead of
 * reusing one. The schema is at version 1 with exportSchema off, so any change to a listed
 * entity's columns must raise the version and add a migration or fallback in the builder, or Room
 * refuses to open a database whose stored schema no longer matches.
 */
abstract class AppDatabase : RoomDatabase() {
    /** Students: imports, sync and in-use checks. */
    abstract fun studentDao(): StudentDao

    /** Academic years, classes, batches, courses, streams and sections. */
    abstract fun masterDao(): MasterDao

    /** Fee headers and payments. */
    abstract fun feeDao(): FeeDao

    /** Subjects, exams, marks and the exam timetable. */
    abstract fun examModuleDao(): ExamModuleDao

    /** Exam rooms. */
    abstract fun examRoomDao(): ExamRoomDao

    /** Documents lent out to students. */
    abstract fun documentLoanDao(): DocumentLoanDao

    /** Students' admission document checklists. */
    abstract fun studentDocumentsDao(): StudentDocumentsDao

    /** Certificate handovers, through the hand-kept implementation. */
    open fun handoverDao(): HandoverDao = HandoverDao_Impl(this)

    /** Students' scholarship applications, per session. */
    abstract fun scholarshipDao(): ScholarshipDao

    // Admissions enquiries; only EnquiryRepository in SollelorApp is built on it.
    abstract fun enquiryDao(): EnquiryDao
    // The staff directory, read through StaffRepository.
    abstract fun staffDao(): StaffDao
    // Staff attendance marks, kept apart from the student marks of attendanceDao.
    abstract fun staffAttendanceDao(): StaffAttendanceDao
    // App logins. SollelorApp passes this one DAO to UserRepository, AuthRepository, AuthService
    // and OfficeRepository, so a change to its queries reaches sign-in, password resets and
    // request reviews together.
    abstract fun userDao(): UserDao
    // The audit log, written and read by AuthRepository, AuthService and AuditRepository.
    abstract fun auditLogDao(): AuditLogDao
    // Staff messages and notices. SollelorApp exposes this DAO directly as staffCommsDao and also
    // wraps it in MessageRepository for the messages the app posts itself.
    abstract fun staffCommsDao(): StaffCommsDao
    // Review requests and office records. It backs both DeleteRequestRepository and
    // OfficeRepository, and AuthRepository also takes it for its sign-in checks.
    abstract fun officeDao(): OfficeDao
    // One DAO for two kinds of record: BoardResultRepository and AlumniRepository are both built
    // on it.
    abstract fun recordsDao(): RecordsDao
    // The parent-contact log, shared by ContactLogRepository and ContactInflow, so contacts made
    // from message actions land in the same table the log screen reads.
    abstract fun contactLogDao(): ContactLogDao
    // Student attendance marks, one per student and day. Rows with a null remoteId form the upload
    // backlog; a replaced mark gets a null remoteId again, so it is uploaded once more.
    abstract fun attendanceDao(): AttendanceDao
    // The timetable. TimetableRepository pairs it with settingsDao, so timetable screens also read
    // the app settings through that repository.
    abstract fun timetableDao(): TimetableDao
    // Holidays and notices come from this single DAO, through HolidayRepository and
    // NoticeRepository.
    abstract fun calendarDao(): CalendarDao
    // App and admissions settings. Both TimetableRepository and AdmissionSettingsRepository use
    // this DAO.
    abstract fun settingsDao(): SettingsDao
    // College events, read through EventRepository.
    abstract fun eventDao(): EventDao
}
