/*
 * Keeps this phone's database and the cloud in step. syncAll runs every table in order (masters,
 * staff, logins and students first, so later tables can name their rows by remote id), pushing
 * the rows that changed here and pulling the rows that changed in the cloud, through the one
 * routine in CloudTableSync. It also hands out the cloud's small services: app config,
 * certificate register numbers, push device registration, and the count of cloud logins.
 * Sign-ins made while the cloud could not confirm them are remembered (in memory only) and their
 * logins are created in the cloud on the next sync.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.util.PushMessaging
import android.content.Context
import com.sollelor.juniorcollege.data.local.AppDatabase
import com.sollelor.juniorcollege.data.local.dao.MasterDao
import com.sollelor.juniorcollege.data.local.dao.StaffDao
import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.util.SupabaseConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** The outcome of one full sync: whether it finished, the rows sent and received, and its [message]. */
data class SyncResult(
    val success: Boolean,
    val pushed: Int = 0,
    val pulled: Int = 0,
    val message: String = "",
)

/** Syncs the local database with the cloud and reaches the cloud's services. */
class SyncRepository(
    private val database: AppDatabase,
    context: Context,
    private val api: CloudApi = CloudApi(),
) {
    /** Masters: years, classes, batches, courses, streams, sections. */
    val masterDao: MasterDao = database.masterDao()

    /** Students. */
    val studentDao: StudentDao = database.studentDao()

    /** Staff. */
    val staffDao: StaffDao = database.staffDao()

    private val app = context.applicationContext as? SollelorApp
    private val tables = CloudTableSync(database, api)
    private val prefs = context.applicationContext.getSharedPreferences("sollelor_sync", Context.MODE_PRIVATE)
    private val pendingLogins = LinkedHashMap<String, Pair<String, String>>()
    private var pushed = 0
    private var pulled = 0
    private val mutex = Mutex()

    // ── Full sync ───────────────────────────────────────────────────────────

    /** Runs every sync step; a failure stops the run and is reported in the result and summary. */
    suspend fun syncAll(): SyncResult {
        if (!SupabaseConfig.isConfigured()) return SyncResult(false, message = "Cloud sync is not set up")
        val result = mutex.withLock { syncAllLocked() }
        // The push setup reads the config, logins and staff messages this sync brought.
        if (result.success) app?.let { PushMessaging.afterSync(it) }
        return result
    }

    private suspend fun syncAllLocked(): SyncResult {
        val started = System.currentTimeMillis()
        pushed = 0
        pulled = 0
        val result = try {
            createPendingLogins()
            val courses = step(TableSpec("courses", match = listOf("name"))) { masterDao.observeCourses().first().map { it.id to it.remoteId } }
            val years = step(TableSpec("academic_years", match = listOf("label"))) { masterDao.observeAcademicYears().first().map { it.id to it.remoteId } }
            val classMaps = step(TableSpec("classes", match = listOf("name"))) { masterDao.observeClasses().first().map { it.id to it.remoteId } }
            val sectionMaps = step(TableSpec("sections", match = listOf("name"))) { masterDao.observeSections().first().map { it.id to it.remoteId } }
            val batches = step(TableSpec("batches", match = listOf("name"))) { masterDao.observeBatches().first().map { it.id to it.remoteId } }
            val streamMaps = step(TableSpec("streams", mapOf("courseId" to courses), listOf("name"))) { masterDao.observeAllStreams().first().map { it.id to it.remoteId } }
            syncTable(TableSpec("staff"))
            val users = step(usersSpec) {
                database.userDao().getAll().map { it.id to it.remoteId }
            }
            val studentRefs = mapOf(
                "academicYearId" to years, "courseId" to courses, "streamId" to streamMaps,
                "classId" to classMaps, "batchId" to batches, "sectionId" to sectionMaps,
            )
            val students = step(TableSpec("students", studentRefs)) { studentDao.getAllForSync().map { it.id to it.remoteId } }
            syncTable(TableSpec("attendance", studentRefs - "academicYearId" - "courseId" + mapOf("studentId" to students, "markedBy" to users), listOf("studentId", "date")))
            syncTable(TableSpec("student_fees", mapOf("studentId" to students)))
            syncTable(TableSpec("fee_payments", mapOf("studentId" to students)))
            syncTable(TableSpec("notices"))
            syncTable(TableSpec("audit_log"))
            syncLeavesWithStaffMaps()
            syncStaffAttendanceWithStaffMaps()
            syncContactLogsStep(students)
            syncEnquiriesStep(classMaps, streamMaps)
            syncAdmissionSettingsStep()
            ExamRoomsSync(this)()
            HolidaysSync(this)()
            SyncAchievementsStep(this, students)()
            SyncAlumniStep(this, students)()
            SyncBoardResultsStep(this, students)()
            SyncDeleteRequestsStep(this)()
            SyncDocumentLoansStep(this, students)()
            SyncHandoverStep(this, students)()
            SyncScholarshipsStep(this, students)()
            SyncStaffMeetingsStep(this)()
            SyncStaffMessagesStep(this)()
            SyncStaffNoticesStep(this)()
            StudentDocumentsSync(this, students)()
            syncLessonsWithStaffMaps(classMaps, streamMaps, sectionMaps)
            SyncResult(true, pushed, pulled, "Sent $pushed, received $pulled")
        } catch (e: Exception) {
            SyncResult(false, pushed, pulled, "Sync failed: ${e.message ?: e.javaClass.simpleName}")
        }
        val stamp = SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(Date())
        prefs.edit().apply {
            // The start counts: changes made while this sync ran may have missed it.
            if (result.success) putLong(KEY_LAST_SYNC, started)
            putString(KEY_SUMMARY, "${result.message} ($stamp)")
        }.apply()
        return result
    }

    /** A full sync, as run after signing in. */
    suspend fun syncNow(): SyncResult = syncAll()

    /** Syncs unless a sync has already finished since the local change at [changedAt]. */
    suspend fun syncAfterLocalChange(changedAt: Long) {
        if (lastSyncMillis() >= changedAt) return
        syncAll()
    }

    /** When the last successful sync started (epoch ms); 0 when never. */
    fun lastSyncMillis(): Long = prefs.getLong(KEY_LAST_SYNC, 0L)

    /** What the last sync did or why it failed, with its time; null before the first sync. */
    fun lastSyncSummary(): String? = prefs.getString(KEY_SUMMARY, null)

    // ── Steps ───────────────────────────────────────────────────────────────

    /** Id maps built from local id → remote id pairs that [block] reads. */
    suspend fun buildMaps(block: suspend () -> List<Pair<Long, String?>>): SyncMaps = SyncMaps(block())

    /**
     * A stream that may be removed with its course: one this phone made that never reached the
     * cloud and that no student is in.
     */
    suspend fun isRemovableSeedStream(stream: StreamEntity): Boolean =
        stream.remoteId == null && studentDao.getAllForSync().none { it.streamId == stream.id }

    private val usersSpec = TableSpec("users", match = listOf("username"), localOnly = setOf("passwordHash"))

    /** Logins' profiles (name, role, active); password hashes stay on the phone. */
    suspend fun syncUsers() = syncTable(usersSpec)

    /** Staff leave requests; staff named by [staffMaps]. */
    suspend fun syncLeaves(staffMaps: SyncMaps) = syncTable(TableSpec("leave_requests", mapOf("staffId" to staffMaps)))

    /** Staff attendance marks, one per staff member and day. */
    suspend fun syncStaffAttendance(staffMaps: SyncMaps) =
        syncTable(TableSpec("staff_attendance", mapOf("staffId" to staffMaps), listOf("staffId", "date")))

    /** Contact logs with parents. */
    suspend fun syncContactLogs(studentMaps: SyncMaps) = syncTable(TableSpec("contact_logs", mapOf("studentId" to studentMaps), listOf("uid")))

    /** Admission enquiries. */
    suspend fun syncEnquiries(classMaps: SyncMaps, streamMaps: SyncMaps) =
        syncTable(TableSpec("enquiries", mapOf("classId" to classMaps, "streamId" to streamMaps)))

    /** The admissions settings (key → value). */
    suspend fun syncAdmissionSettings() = syncTable(TableSpec("admission_settings", match = listOf("key")))

    /** Exam rooms, one per name. */
    suspend fun syncExamRooms() = syncTable(TableSpec("examRooms", match = listOf("name")))

    /** Holidays. */
    suspend fun syncHolidays() = syncTable(TableSpec("holidays"))

    /** Students' achievements. */
    suspend fun syncAchievements(studentMaps: SyncMaps) = syncTable(TableSpec("achievements", mapOf("studentId" to studentMaps), listOf("uid")))

    /** Alumni follow-up, one row per student. */
    suspend fun syncAlumni(studentMaps: SyncMaps) = syncTable(TableSpec("alumni", mapOf("studentId" to studentMaps)))

    /** Board exam results, one row per student. */
    suspend fun syncBoardResults(studentMaps: SyncMaps) = syncTable(TableSpec("board_results", mapOf("studentId" to studentMaps)))

    /** Delete and password-reset requests. */
    suspend fun syncDeleteRequests() = syncTable(TableSpec("delete_requests", match = listOf("uid")))

    /** Original documents lent to students. */
    suspend fun syncDocumentLoans(studentMaps: SyncMaps) = syncTable(TableSpec("document_loans", mapOf("studentId" to studentMaps), listOf("uid")))

    /** Certificate handovers, one row per student. */
    suspend fun syncHandover(studentMaps: SyncMaps) = syncTable(TableSpec("certificate_handovers", mapOf("studentId" to studentMaps)))

    /** Students' scholarship applications, one per student and session. */
    suspend fun syncScholarships(studentMaps: SyncMaps) = syncTable(TableSpec("scholarships", mapOf("studentId" to studentMaps), listOf("uid")))

    /** Staff meetings. */
    suspend fun syncStaffMeetings() = syncTable(TableSpec("staff_meetings", match = listOf("uid")))

    /** Messages to staff. */
    suspend fun syncStaffMessages() = syncTable(TableSpec("staff_messages", match = listOf("uid")))

    /** Notices to staff. */
    suspend fun syncStaffNotices() = syncTable(TableSpec("staff_notices", match = listOf("uid")))

    /** Students' admission document checklists, one per student. */
    suspend fun syncStudentDocuments(studentMaps: SyncMaps) =
        syncTable(TableSpec("student_documents", mapOf("studentId" to studentMaps), listOf("studentId")))

    /** Lesson logs. */
    suspend fun syncLessons(classMaps: SyncMaps, streamMaps: SyncMaps, staffMaps: SyncMaps, sectionMaps: SyncMaps) =
        syncTable(TableSpec("lesson_logs", mapOf("classId" to classMaps, "streamId" to streamMaps, "staffId" to staffMaps, "sectionId" to sectionMaps)))

    /**
     * Runs leave sync with staff maps built from each staff row's id–remoteId pair.
     */
    internal suspend fun syncLeavesWithStaffMaps() =
        syncLeaves(buildMaps { staffDao.getAllForSync().map { it.id to it.remoteId } })

    /**
     * Runs staff attendance sync with staff maps rebuilt from staffDao id–remoteId pairs on each call.
     */
    internal suspend fun syncStaffAttendanceWithStaffMaps() =
        syncStaffAttendance(buildMaps { staffDao.getAllForSync().map { it.id to it.remoteId } })

    /**
     * Runs contact log sync, passing the caller's student id maps through unchanged.
     */
    internal suspend fun syncContactLogsStep(studentIdMaps: SyncMaps) =
        syncContactLogs(studentIdMaps)

    /**
     * Runs enquiry sync, passing the caller's class and stream maps through unchanged.
     */
    internal suspend fun syncEnquiriesStep(classMaps: SyncMaps, streamMaps: SyncMaps) =
        syncEnquiries(classMaps, streamMaps)

    /**
     * Runs admission settings sync, which takes no id maps from the caller.
     */
    internal suspend fun syncAdmissionSettingsStep() =
        syncAdmissionSettings()

    /**
     * Runs lesson sync with the caller's class, stream and section maps, plus staff maps built from
     * staff id–remoteId pairs.
     */
    internal suspend fun syncLessonsWithStaffMaps(classMaps: SyncMaps, streamMaps: SyncMaps, sectionMaps: SyncMaps) =
        syncLessons(
            classMaps,
            streamMaps,
            buildMaps { staffDao.getAllForSync().map { it.id to it.remoteId } },
            sectionMaps
        )

    /**
     * Returns raw id–remoteId pairs for every staff row, without passing them through buildMaps.
     */
    internal suspend fun staffIdPairs() =
        staffDao.getAllForSync().map { it.id to it.remoteId }

    /** Syncs one table; returns the rows moved. */
    internal suspend fun syncTable(spec: TableSpec): Int {
        val moved = tables.sync(spec)
        pushed += moved.pushed
        pulled += moved.pulled
        return moved.pushed + moved.pulled
    }

    /** Syncs one table that others refer to and returns its maps as they stand afterwards. */
    private suspend fun step(spec: TableSpec, pairs: suspend () -> List<Pair<Long, String?>>): SyncMaps {
        syncTable(spec)
        return buildMaps(pairs)
    }

    // ── Logins ──────────────────────────────────────────────────────────────

    /** Whether the cloud has no logins at all yet (false when it cannot be asked). */
    suspend fun cloudHasNoLogins(): Boolean =
        runCatching { (api.rpc("login_count") as? Number)?.toLong() == 0L }.getOrDefault(false)

    /**
     * Remembers a sign-in the cloud did not confirm, so the next sync can create the login in the
     * cloud with this password. Kept in memory only.
     */
    fun rememberOfflineSignIn(username: String, password: String) {
        synchronized(pendingLogins) { pendingLogins[username.trim().lowercase()] = username.trim() to password }
    }

    /** Creates in the cloud the remembered logins it does not know; a login it accepts is forgotten. */
    private suspend fun createPendingLogins() {
        val pending = synchronized(pendingLogins) { pendingLogins.toMap() }
        for ((key, login) in pending) {
            val (username, password) = login
            val r = api.signIn(username, password)
            val done = when {
                r.ok -> true
                r.status == 400 -> {
                    val user = database.userDao().findByUsername(username)
                    if (user == null || !user.isActive || !PasswordHash.matches(password, user.passwordHash)) true
                    else api.signUp(username, password, JSONObject().put("full_name", user.fullName).put("role", user.role.name)).ok
                }
                else -> false
            }
            if (done) synchronized(pendingLogins) { pendingLogins.remove(key) }
        }
    }

    // ── Cloud services ──────────────────────────────────────────────────────

    /** Enters a certificate in the cloud register and returns its number, e.g. "TC/2026/004". */
    suspend fun issueCertificate(
        type: String,
        studentRemoteId: String?,
        studentName: String,
        admissionNo: String,
        className: String,
        purpose: String,
        issuedBy: String,
    ): String? = api.rpc(
        "issue_certificate",
        JSONObject().put("type", type).put("student_remote_id", studentRemoteId ?: JSONObject.NULL)
            .put("student_name", studentName).put("admission_no", admissionNo).put("class_name", className)
            .put("purpose", purpose).put("issued_by", issuedBy),
    ) as? String

    /** The certificate register kept in the cloud: every numbered certificate issued, newest first. */
    suspend fun certificateRegister(): List<JSONObject> = api.select("certificates", order = "created_at.desc")

    /** The cloud's app config value for [key] (e.g. "firebase"); null when it has none. */
    suspend fun appConfig(key: String): String? = api.rpc("app_config", JSONObject().put("key", key))?.toString()

    /** Registers this phone's push [token] for [username]; false when the cloud refused or could not be reached. */
    suspend fun registerPushDevice(token: String, username: String): Boolean = runCatching {
        api.rpc("register_push_device", JSONObject().put("token", token).put("username", username)) == true
    }.getOrDefault(false)

    /** Asks the cloud to stop pushing to [token]; failures are ignored. */
    suspend fun forgetPushDevice(token: String) {
        runCatching { api.rpc("forget_push_device", JSONObject().put("token", token)) }
    }

    private companion object {
        const val KEY_LAST_SYNC = "last_sync_millis"
        const val KEY_SUMMARY = "last_sync_summary"
    }
}
