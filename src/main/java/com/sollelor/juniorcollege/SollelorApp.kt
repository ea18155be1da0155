/*
 * The Application: builds the local database, the session and the app lock once, and hands out the
 * repositories and services the screens read from it. Everything is created on first use, so a
 * start that never touches a part never builds it. onCreate creates the notification channel that
 * staff messages are posted to.
 */
package com.sollelor.juniorcollege

import com.sollelor.juniorcollege.ui.screens.records.ScholarshipRow
import java.time.LocalDate
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.room.Room
import com.sollelor.juniorcollege.data.local.AppDatabase
import com.sollelor.juniorcollege.data.repository.AdmissionSettingsRepository
import com.sollelor.juniorcollege.data.repository.AlumniRepository
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.AuditRepository
import com.sollelor.juniorcollege.data.repository.AuthRepository
import com.sollelor.juniorcollege.data.repository.AuthService
import com.sollelor.juniorcollege.data.repository.BackupRepository
import com.sollelor.juniorcollege.data.repository.BoardResultRepository
import com.sollelor.juniorcollege.data.repository.ContactInflow
import com.sollelor.juniorcollege.data.repository.ContactLogRepository
import com.sollelor.juniorcollege.data.repository.CsvRepository
import com.sollelor.juniorcollege.data.repository.DeleteRequestRepository
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.data.repository.EventRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.ExamRoomRepository
import com.sollelor.juniorcollege.data.repository.FeeRepository
import com.sollelor.juniorcollege.data.repository.HolidayRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.MessageRepository
import com.sollelor.juniorcollege.data.repository.NoticeRepository
import com.sollelor.juniorcollege.data.repository.OfficeRepository
import com.sollelor.juniorcollege.data.repository.StaffAttendanceRepository
import com.sollelor.juniorcollege.data.repository.StaffRepository
import com.sollelor.juniorcollege.data.repository.StudentDocumentsRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.data.repository.SyncRepository
import com.sollelor.juniorcollege.data.repository.TimetableRepository
import com.sollelor.juniorcollege.data.repository.UserRepository
import com.sollelor.juniorcollege.util.AppLock
import com.sollelor.juniorcollege.util.SeatingPlanService
import com.sollelor.juniorcollege.util.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app's Application class (named in the manifest). */
class SollelorApp : Application() {

    /** Work that outlives a screen (syncs, uploads). */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The one local database. */
    val database: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, DATABASE_NAME).build()
    }

    /** The signed-in session. */
    val sessionManager by lazy { SessionManager(this) }

    /** The PIN lock for opening the app. */
    val appLock by lazy { AppLock(this) }

    // Attendance, admissions, staff, timetable, calendar, records and office
    /** Student attendance marks. */
    val attendanceRepository by lazy { AttendanceRepository(database.attendanceDao()) }
    /** Admissions enquiries. */
    val enquiryRepository by lazy { EnquiryRepository(database.enquiryDao()) }
    /** The staff directory. */
    val staffRepository by lazy { StaffRepository(database.staffDao()) }
    /** Staff attendance marks. */
    val staffAttendanceRepository by lazy { StaffAttendanceRepository(database.staffAttendanceDao()) }
    /** Timetable and app settings. */
    val timetableRepository by lazy { TimetableRepository(database.timetableDao(), database.settingsDao()) }
    /** Holidays. */
    val holidayRepository by lazy { HolidayRepository(database.calendarDao()) }
    /** Notice-board notices. */
    val noticeRepository by lazy { NoticeRepository(database.calendarDao()) }
    /** College events. */
    val eventRepository by lazy { EventRepository(database.eventDao()) }
    /** The parent-contact log. */
    val contactLogRepository by lazy { ContactLogRepository(database.contactLogDao()) }
    /** Admissions settings. */
    val admissionSettingsRepository by lazy { AdmissionSettingsRepository(database.settingsDao()) }
    /** Board results. */
    val boardResultRepository by lazy { BoardResultRepository(database.recordsDao()) }
    /** Alumni records. */
    val alumniRepository by lazy { AlumniRepository(database.recordsDao()) }
    /** Requests for an administrator's review. */
    val deleteRequestRepository by lazy { DeleteRequestRepository(database.officeDao()) }
    /** Achievements, leave, lesson log and request reviews. */
    val officeRepository by lazy { OfficeRepository(database.officeDao(), database.userDao()) }
    /** App logins. */
    val userRepo by lazy { UserRepository(database.userDao()) }
    /** Contacts made from the app's message actions. */
    val inflow by lazy { ContactInflow(database.contactLogDao()) }
    /** Staff messages and notices. */
    val staffCommsDao by lazy { database.staffCommsDao() }

    // Cloud sync and sign-in
    /** Syncs the database with the cloud and reaches its services. */
    val syncRepository by lazy { SyncRepository(database, this) }

    /** Sign-in checks for the login screen. */
    val authRepository by lazy { AuthRepository(database.userDao(), database.auditLogDao(), database.officeDao(), syncRepository) }

    /** Password resets an administrator makes for others. */
    val authService by lazy { AuthService(database.userDao(), database.auditLogDao()) }

    // Students, masters, exams, fees, documents, audit, backups and CSV.
    /** Master lists and the college's details. */
    val masterRepository by lazy { MasterRepository(database.masterDao()) }

    /** Students: lists, counts, edits and year-end moves. */
    val studentRepository by lazy { StudentRepository(database.studentDao()) }

    /** Students' admission document checklists. */
    val studentDocumentsRepository by lazy { StudentDocumentsRepository(database.studentDocumentsDao()) }

    /** The audit log of bulk actions. */
    val auditRepository by lazy { AuditRepository(database.auditLogDao()) }

    /** Subjects, exams, schedules and marks. */
    val examModuleRepository by lazy { ExamModuleRepository(database.examModuleDao(), this) }

    /** Fee headers and payments. */
    val feeRepository by lazy { FeeRepository(database.feeDao()) }

    /** Exam rooms. */
    val examRoomRepository by lazy { ExamRoomRepository(database.examRoomDao()) }

    /** Copies of the database file. */
    val backupRepository by lazy { BackupRepository(this, database, DATABASE_NAME) }

    /** Student lists as CSV files. */
    val csvRepository by lazy { CsvRepository(this, database.masterDao()) }

    // Leave messages and exam seating
    /** Staff messages the app posts itself (leave decisions). */
    val messageRepo by lazy { MessageRepository(database.staffCommsDao()) }
    /** Seating plans as PDF files. */
    val seatingPlanService by lazy { SeatingPlanService(this) }

    /** Records that [userName] reminded the parent of [r] to apply for the scholarship. */
    suspend fun notifyScholarshipApplied(r: ScholarshipRow, userName: String) = database.scholarshipDao()
        .let { dao -> dao.upsert(r.copy(record = dao.get(r.student.id, r.session)).reminded(userName, LocalDate.now().toString())) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(STAFF_MESSAGES_CHANNEL, "Staff messages", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        /** File name of the Room database. */
        const val DATABASE_NAME = "sollelor.db"

        /** Notification channel that staff messages are posted to. */
        const val STAFF_MESSAGES_CHANNEL = "staff_messages"

        private var instance: SollelorApp? = null

        /** The running Application, or null before it is created. */
        fun getInstance(): SollelorApp? = instance
    }
}
