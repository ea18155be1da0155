/*
 * The root of the app's UI, inside the theme and the lock gate: reads the signed-in session (name,
 * id, role) from SessionManager, hands the user's rights down through LocalIsAdmin/LocalModules,
 * and hosts the navigation graph, which starts at the sign-in when nobody is signed in and at the
 * dashboard otherwise. A route handed in by the launching intent (open_route, e.g. from a staff
 * message notification) is opened once the user has reached the dashboard. Also holds logout, the
 * one sign-out every screen's Log out calls (under its two names, logout and
 * sollelorAppRootLogout).
 */
package com.sollelor.juniorcollege

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.sollelor.juniorcollege.data.local.entity.UserRole
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.LocalModules
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.ui.screens.admin.PromotionScreen
import com.sollelor.juniorcollege.ui.screens.dashboard.DashboardScreen
import com.sollelor.juniorcollege.ui.screens.login.ChangePasswordScreen
import com.sollelor.juniorcollege.ui.screens.login.LoginScreen
import com.sollelor.juniorcollege.ui.screens.security.AppLockSettingsScreen
// Issue 16: records
import com.sollelor.juniorcollege.ui.screens.insights.AnnualReportScreen
import com.sollelor.juniorcollege.ui.screens.insights.BoardResultsScreen
import com.sollelor.juniorcollege.ui.screens.insights.MonthlyParentReportScreen
import com.sollelor.juniorcollege.ui.screens.insights.ParentContactsScreen
import com.sollelor.juniorcollege.ui.screens.office.MeritCertificatesScreen
import com.sollelor.juniorcollege.ui.screens.records.AlumniScreen
import com.sollelor.juniorcollege.ui.screens.records.CertificateRegisterScreen
import com.sollelor.juniorcollege.ui.screens.records.ScholarshipsScreen
import com.sollelor.juniorcollege.ui.screens.records.DocumentsOutScreen
import com.sollelor.juniorcollege.ui.screens.records.HandoverScreen
// Issue 14: exams, marks and exam reports
import com.sollelor.juniorcollege.ui.screens.exam.ExamHubScreen
import com.sollelor.juniorcollege.ui.screens.exam.ExamTimetableScreen
import com.sollelor.juniorcollege.ui.screens.exam.MarksTrackerScreen
import com.sollelor.juniorcollege.ui.screens.reports.BatchBoxScreen
import com.sollelor.juniorcollege.ui.screens.reports.BoardExamReadinessScreen
import com.sollelor.juniorcollege.ui.screens.reports.ClassMarksEntryScreen
import com.sollelor.juniorcollege.ui.screens.reports.ExamAnalysisScreen
import com.sollelor.juniorcollege.ui.screens.reports.ExamResultSheetScreen
// Issue 17: office and staff communication
import com.sollelor.juniorcollege.ui.screens.office.AchievementsScreen
import com.sollelor.juniorcollege.ui.screens.office.InvigilationScreen
import com.sollelor.juniorcollege.ui.screens.office.LeaveRequestsScreen
import com.sollelor.juniorcollege.ui.screens.office.LessonLogScreen
import com.sollelor.juniorcollege.ui.screens.office.StaffMeetingsScreen
import com.sollelor.juniorcollege.ui.screens.office.StaffMessagesScreen
import com.sollelor.juniorcollege.ui.screens.office.StaffNoticesScreen
import com.sollelor.juniorcollege.util.PushMessaging
// Issue 13: attendance, fees and student reports
import com.sollelor.juniorcollege.ui.screens.attendance.AttendanceScreen
// Issue 19: timetable, my day, notices, holidays, events and help
import com.sollelor.juniorcollege.ui.screens.help.HelpScreen
import com.sollelor.juniorcollege.ui.screens.help.ImportantContactsScreen
import com.sollelor.juniorcollege.ui.screens.help.ManualScreen
import com.sollelor.juniorcollege.ui.screens.myday.DailySummaryScreen
import com.sollelor.juniorcollege.ui.screens.myday.StartMyDayScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventAddScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventDetailScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventEditScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventsScreen
import com.sollelor.juniorcollege.ui.screens.notices.HolidaysScreen
import com.sollelor.juniorcollege.ui.screens.notices.NoticesScreen
import com.sollelor.juniorcollege.ui.screens.timetable.TeacherWorkloadScreen
import com.sollelor.juniorcollege.ui.screens.timetable.TimetableScreen
// Issue 12: students
import com.sollelor.juniorcollege.ui.screens.docs.IdCardsScreen
import com.sollelor.juniorcollege.ui.screens.docs.StudentCertificateScreen
import com.sollelor.juniorcollege.ui.screens.students.PhotoModeScreen
import com.sollelor.juniorcollege.ui.screens.students.RecycleBinScreen
import com.sollelor.juniorcollege.ui.screens.students.SearchScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentAddScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentContactLogScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentExamsScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentSubjectsScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentAttendanceHistoryScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentFeesScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentEditScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentProfileScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentExamMarksScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentDocumentsScreen
import com.sollelor.juniorcollege.ui.screens.students.PassportPhotosScreen
import com.sollelor.juniorcollege.ui.screens.reports.AtRiskStudentsScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceDayListScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceDefaultersScreen
import com.sollelor.juniorcollege.ui.screens.reports.ConsecutiveAbsenteesScreen
import com.sollelor.juniorcollege.ui.screens.reports.DuplicateStudentsScreen
import com.sollelor.juniorcollege.ui.screens.reports.FeeCollectionScreen
import com.sollelor.juniorcollege.ui.screens.reports.FeesDefaultersScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceMonthlyScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceReportScreen
import com.sollelor.juniorcollege.ui.screens.reports.DataQualityScreen
import com.sollelor.juniorcollege.ui.screens.reports.FollowUpsScreen
import com.sollelor.juniorcollege.ui.screens.reports.ReportStudentTableScreen
// Issue 15: admissions
import com.sollelor.juniorcollege.ui.screens.admissions.AdmissionFormScreen
import com.sollelor.juniorcollege.ui.screens.admissions.AdmissionPipelineScreen
import com.sollelor.juniorcollege.ui.screens.admissions.EnquiriesScreen
import com.sollelor.juniorcollege.ui.screens.admissions.EnquiryEditScreen
import kotlinx.coroutines.CoroutineScope
// Issue 18: staff and administration
import com.sollelor.juniorcollege.ui.screens.admin.CsvImportScreen
import com.sollelor.juniorcollege.ui.screens.admin.MasterSettingsScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffAttendanceHistoryScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffAttendanceScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffDirectoryScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffLettersScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffReportsScreen
import com.sollelor.juniorcollege.ui.screens.admin.UserManagementScreen
import com.sollelor.juniorcollege.ui.screens.backup.BackupScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Route of the sign-in screen, where the app starts when nobody is signed in. */
const val LOGIN_ROUTE = "login"

/**
 * Module keys a signed-in user who is not an administrator has. Users carry only a role (ADMIN or
 * STAFF) and no module list, so staff have every module; administrator-only routes stay closed to
 * them (see util.Modules).
 */
private val STAFF_MODULES = setOf(
    "students", "attendance", "exams", "fees", "timetable", "admissions", "records", "staff",
    "notices", "reports", "whatsapp",
)

/**
 * The app's UI below the theme. [openRoute] is a route to open after sign-in (the `open_route`
 * extra of the launching intent); it is dropped when the graph has no such route.
 */
@Composable
fun SollelorAppRoot(
    app: SollelorApp,
    openRoute: String? = null,
    navController: NavHostController = rememberNavController(),
) {
    val scope = rememberCoroutineScope()
    // The sign-out the drawer screens of this graph hand to their menu.
    val onLogout: () -> Unit = { logout(app, scope, navController) }
    val session = app.sessionManager
    val userName by session.loggedInUserName.collectAsState(initial = null)
    // Handed to the screens that need the user's id (0 when nobody is signed in).
    val userId: State<Long> = remember(session) { session.userId.map { it ?: 0L } }.collectAsState(initial = 0L)
    val role by session.role.collectAsState(initial = null)
    // Whether someone was signed in when the app opened; it picks the start route once, so it is
    // read from the store a single time (null until read, and nothing is drawn until then).
    val signedInAtStart by produceState<Boolean?>(null, session) { value = session.userId.first() != null }
    val startSignedIn = signedInAtStart ?: return

    val isAdmin = role == UserRole.ADMIN.name
    val modules = if (role == null || isAdmin) emptySet() else STAFF_MODULES
    var pendingRoute by rememberSaveable { mutableStateOf(openRoute) }
    val current by navController.currentBackStackEntryAsState()
    LaunchedEffect(current?.destination?.route, pendingRoute) {
        val route = pendingRoute ?: return@LaunchedEffect
        if (current?.destination?.route != Routes.HOME) return@LaunchedEffect
        pendingRoute = null
        if (navController.graph.hasDeepLink(Uri.parse("android-app://androidx.navigation/$route"))) {
            navController.navigate(route)
        }
    }

    CompositionLocalProvider(LocalIsAdmin provides isAdmin, LocalModules provides modules) {
        NavHost(navController, startDestination = if (startSignedIn) Routes.HOME else LOGIN_ROUTE) {
            // The graph is NavGraphRoutes(navController, userName, app, scope, userId) once every
            // screen it names exists; until then the routes whose screens exist are registered here.
            // Start route and logout target.
            composable(LOGIN_ROUTE) { LoginScreen(navController) }
            // Start route of a signed-in user.
            composable(Routes.HOME) {
                DashboardScreen(navController, userName.orEmpty(), onLogout = onLogout)
            }
            composable(
                "change_password?forced={forced}",
                arguments = listOf(navArgument("forced") {
                    type = NavType.BoolType
                    defaultValue = false
                }),
            ) {
                ChangePasswordScreen(navController, userId)
            }
            composable("seating_plan") {
                with(SeatingPlanDestination(navController, userName.orEmpty(), app, scope)) { invoke(it) }
            }
            composable("subject_management") {
                with(SubjectsDestination(navController, userName.orEmpty(), app, scope)) { invoke(it) }
            }
            composable("promotion") {
                PromotionScreen(navController, userName.orEmpty(), onLogout = onLogout)
            }
            composable("app_lock") {
                AppLockSettingsScreen(navController, userName.orEmpty(), onLogout = onLogout)
            }
            // Issue 18: staff and administration
            composable("staff_directory") { StaffDirectoryScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("staff_attendance") { StaffAttendanceScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("staff_reports") { StaffReportsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable(
                "staff_attendance_history/{staffId}",
                arguments = listOf(navArgument("staffId") { type = NavType.LongType }),
            ) { StaffAttendanceHistoryScreen(navController, it.arguments?.getLong("staffId") ?: 0L) }
            composable("staff_letters") { StaffLettersScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("master_settings") { MasterSettingsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("backup") { BackupScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("csv_import") { CsvImportScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("user_management") { UserManagementScreen(navController, userName.orEmpty(), onLogout = onLogout, userId) }
            composable("activity_log") { SollelorAppRootActivityLogRoute(navController, userName.orEmpty(), app, scope)(this, it) }
            // Issue 13: attendance, fees and student reports
            composable(
                "attendance_mark?date={date}",
                arguments = listOf(navArgument("date") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }),
            ) { backStackEntry ->
                AttendanceScreen(navController, userName.orEmpty(), userId.value, backStackEntry.arguments?.getString("date"), onLogout = onLogout)
            }
            // Issue 16: records
            composable("docs_out") { DocumentsOutScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("handover") { HandoverScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("alumni") { AlumniScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("board_results") { BoardResultsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("scholarships") { ScholarshipsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("certificate_register") { CertificateRegisterScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("merit_certificates") { MeritCertificatesScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("annual_report") { AnnualReportScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("monthly_parent_report") { MonthlyParentReportScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("parent_contacts") { ParentContactsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            // Issue 19: timetable, my day, notices, holidays, events and help
            composable(
                "timetable?mode={mode}",
                arguments = listOf(navArgument("mode") {
                    type = NavType.StringType
                    defaultValue = "view"
                }),
            ) {
                TimetableScreen(navController, userName.orEmpty(), onLogout = onLogout, mode = it.arguments?.getString("mode") ?: "view")
            }
            composable("teacher_workload") { TeacherWorkloadScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("start_my_day") { StartMyDayScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("daily_summary") { DailySummaryScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("holidays") { HolidaysScreen(navController) }
            composable("notices") { NoticesScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("events") { EventsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("event_add") { EventAddScreen(navController, userName.orEmpty()) }
            composable("event_edit/{eventId}", arguments = listOf(navArgument("eventId") { type = NavType.LongType })) {
                EventEditScreen(navController, it.arguments?.getLong("eventId") ?: 0L, userName.orEmpty())
            }
            composable("event_detail/{eventId}", arguments = listOf(navArgument("eventId") { type = NavType.LongType })) {
                EventDetailScreen(navController, it.arguments?.getLong("eventId") ?: 0L, userName.orEmpty())
            }
            composable("help") { HelpScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("important_contacts") { ImportantContactsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("manual") { ManualScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("user_guide") { SollelorAppRootUserGuideRoute(navController, userName.orEmpty(), app, scope)(this, it) }
            // Issue 12: students
            composable(
                "student_list?filter={filter}",
                arguments = listOf(navArgument("filter") {
                    type = NavType.StringType
                    defaultValue = "all"
                }),
            ) {
                with(StudentListDestination(navController, userName.orEmpty(), app, scope)) { invoke(it) }
            }
            composable("student_add") { StudentAddScreen(navController) }
            composable("student_edit/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentEditScreen(navController, it.arguments?.getLong("studentId") ?: 0L)
            }
            composable("student_profile/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentProfileScreen(navController, it.arguments?.getLong("studentId") ?: 0L, userName.orEmpty())
            }
            composable("student_fees/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentFeesScreen(navController, it.arguments?.getLong("studentId") ?: 0L)
            }
            composable("student_attendance_history/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentAttendanceHistoryScreen(navController, it.arguments?.getLong("studentId") ?: 0L)
            }
            composable(
                "student_exam_marks/{studentId}/{examId}",
                arguments = listOf(navArgument("studentId") { type = NavType.LongType }, navArgument("examId") { type = NavType.LongType }),
            ) {
                StudentExamMarksScreen(navController, it.arguments?.getLong("studentId") ?: 0L, it.arguments?.getLong("examId") ?: 0L, userName.orEmpty())
            }
            composable("student_documents/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentDocumentsScreen(navController, it.arguments?.getLong("studentId") ?: 0L)
            }
            composable("passport_photos") { PassportPhotosScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            // Issue 14: exams, marks and exam reports
            composable("exam_hub") { ExamHubScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("class_marks_entry") { ClassMarksEntryScreen(navController, userName.orEmpty()) }
            composable("exam_result_sheet") { ExamResultSheetScreen(navController) }
            composable("exam_timetable") { ExamTimetableScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("exam_admit_cards") {
                with(AdmitCardDestination(navController, userName.orEmpty(), app, scope)) { invoke(it) }
            }
            composable("form_fillup_tab") {
                with(FormFillupTabDestination(navController, userName.orEmpty(), app, scope)) { invoke(it) }
            }
            composable("form_fillup_report") {
                with(FormFillupReportDestination(navController, userName.orEmpty(), app, scope)) { invoke(it) }
            }
            composable("certificate_report") {
                with(CertificateReportDestination(navController, userName.orEmpty(), app, scope)) { invoke(it) }
            }
            composable("exam_analysis") { ExamAnalysisScreen(navController) }
            composable("board_exam_readiness") { BoardExamReadinessScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("batch_box") { BatchBoxScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("marks_tracker") { MarksTrackerScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            // Issue 17: office and staff communication
            composable(
                "achievements?studentId={studentId}",
                arguments = listOf(navArgument("studentId") {
                    type = NavType.LongType
                    defaultValue = -1L
                }),
            ) { backStackEntry ->
                AchievementsScreen(navController, userName.orEmpty(), onLogout, backStackEntry.arguments?.getLong("studentId") ?: -1L)
            }
            composable("leave_requests") { LeaveRequestsScreen(navController, userName.orEmpty(), onLogout) }
            composable("lesson_log") { LessonLogScreen(navController, userName.orEmpty(), onLogout) }
            composable("staff_messages") { StaffMessagesScreen(navController, userName.orEmpty(), onLogout) }
            composable("staff_meetings") { StaffMeetingsScreen(navController, userName.orEmpty(), onLogout) }
            composable("staff_notices") { StaffNoticesScreen(navController, userName.orEmpty(), onLogout) }
            composable("invigilation") { InvigilationScreen(navController, userName.orEmpty(), onLogout) }
            composable("student_exams/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentExamsScreen(navController, it.arguments?.getLong("studentId") ?: 0L)
            }
            composable("student_subjects/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentSubjectsScreen(navController, it.arguments?.getLong("studentId") ?: 0L)
            }
            composable("student_contact_log/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentContactLogScreen(navController, it.arguments?.getLong("studentId") ?: 0L, userName.orEmpty())
            }
            composable("student_certificate/{studentId}", arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
                StudentCertificateScreen(navController, it.arguments?.getLong("studentId") ?: 0L)
            }
            composable("id_cards") { IdCardsScreen(navController) }
            composable("search") { SearchScreen(navController) }
            composable("photo_mode") { PhotoModeScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable("recycle_bin") { RecycleBinScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable(
                "attendance_day_list?date={date}&status={status}&classId={classId}&streamId={streamId}",
                arguments = listOf(
                    navArgument("date") { type = NavType.StringType },
                    navArgument("status") { type = NavType.StringType },
                    navArgument("classId") { type = NavType.LongType },
                    navArgument("streamId") { type = NavType.LongType },
                ),
            ) { backStackEntry ->
                val a = backStackEntry.arguments
                AttendanceDayListScreen(navController, a?.getString("date").orEmpty(), a?.getString("status").orEmpty(), a?.getLong("classId") ?: 0L, a?.getLong("streamId") ?: 0L)
            }
            composable("attendance_report") { AttendanceReportScreen(navController) }
            composable("attendance_monthly") { AttendanceMonthlyScreen(navController) }
            composable("attendance_defaulters") { AttendanceDefaultersScreen(navController) }
            composable("fees_defaulters") { FeesDefaultersScreen(navController) }
            composable("consecutive_absentees") { ConsecutiveAbsenteesScreen(navController, userName.orEmpty()) }
            composable("fee_collection") { FeeCollectionScreen(navController) }
            composable("at_risk_students") { AtRiskStudentsScreen(navController) }
            composable("duplicate_students") { DuplicateStudentsScreen(navController, userName.orEmpty()) }
            composable("reports") { SollelorAppRootReportsRoute(navController, userName.orEmpty(), app, scope)(this, it) }
            composable("data_quality") { DataQualityScreen(navController) }
            composable("follow_ups") { FollowUpsScreen(navController, userName.orEmpty(), onLogout = onLogout) }
            composable(
                "report_student_table?title={title}&classId={classId}&batchId={batchId}&gender={gender}&caste={caste}&hostellerOnly={hostellerOnly}&extraCol={extraCol}&subjectId={subjectId}&streamId={streamId}",
                arguments = listOf(navArgument("title") { type = NavType.StringType }, navArgument("classId") { type = NavType.LongType }) +
                    listOf("batchId", "subjectId", "streamId").map { navArgument(it) { type = NavType.LongType; defaultValue = -1L } } +
                    listOf("gender", "caste", "extraCol").map { navArgument(it) { type = NavType.StringType; defaultValue = "" } } +
                    navArgument("hostellerOnly") { type = NavType.BoolType; defaultValue = false },
            ) { ReportStudentTableScreen(navController, userName.orEmpty(), onLogout = onLogout, it.arguments) }
            // Issue 15: admissions
            composable(
                "admission_form/{enquiryId}",
                arguments = listOf(navArgument("enquiryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                AdmissionFormScreen(navController, enquiryId = backStackEntry.arguments?.getLong("enquiryId") ?: 0L, userName = userName.orEmpty())
            }
            composable("admission_pipeline") {
                AdmissionPipelineScreen(navController, userName.orEmpty(), onLogout = onLogout)
            }
            composable("enquiries") {
                EnquiriesScreen(navController, userName.orEmpty(), onLogout = onLogout)
            }
            composable(
                "enquiry_edit/{enquiryId}",
                arguments = listOf(navArgument("enquiryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                EnquiryEditScreen(navController, backStackEntry.arguments?.getLong("enquiryId") ?: 0L, userName.orEmpty())
            }
        }
    }
}

/**
 * Signs the user out: ends the session, then opens the sign-in screen with an empty back stack, so
 * Back cannot return to a signed-in screen.
 */
fun logout(app: SollelorApp, scope: CoroutineScope, navController: NavHostController) {
    scope.launch {
        // The push registration is undone while the session still names the user.
        PushMessaging.onSignOut(app)
        app.sessionManager.logout()
        // The store may resume this coroutine on its own thread; navigation belongs on the main one.
        withContext(Dispatchers.Main.immediate) {
            navController.navigate(LOGIN_ROUTE) {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}

/** The same sign-out as [logout], under the name the `*LogoutAction` classes call. */
fun sollelorAppRootLogout(app: SollelorApp, scope: CoroutineScope, navController: NavHostController) =
    logout(app, scope, navController)
