/*
 * Builds the app's navigation graph by registering each route pattern with a composable
 * destination on a NavGraphBuilder. The class is itself a function from NavGraphBuilder to Unit,
 * so an instance can be handed to code that expects a graph-building function, and invoke does all
 * the work in one pass. Every destination lambda closes over the same five constructor values, so
 * all screens share one controller, one SollelorApp, one CoroutineScope and one user-id State. Route
 * arguments are declared here with their types and defaults, and navigate calls must produce
 * strings that fit these patterns.
 */
package com.sollelor.juniorcollege

import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.sollelor.juniorcollege.ui.screens.admin.CsvImportScreen
import com.sollelor.juniorcollege.ui.screens.admin.MasterSettingsScreen
import com.sollelor.juniorcollege.ui.screens.admin.PromotionScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffAttendanceHistoryScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffAttendanceScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffDirectoryScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffLettersScreen
import com.sollelor.juniorcollege.ui.screens.admin.StaffReportsScreen
import com.sollelor.juniorcollege.ui.screens.admin.UserManagementScreen
import com.sollelor.juniorcollege.ui.screens.admissions.AdmissionFormScreen
import com.sollelor.juniorcollege.ui.screens.admissions.AdmissionPipelineScreen
import com.sollelor.juniorcollege.ui.screens.admissions.EnquiriesScreen
import com.sollelor.juniorcollege.ui.screens.admissions.EnquiryEditScreen
import com.sollelor.juniorcollege.ui.screens.attendance.AttendanceScreen
import com.sollelor.juniorcollege.ui.screens.backup.BackupScreen
import com.sollelor.juniorcollege.ui.screens.dashboard.DashboardScreen
import com.sollelor.juniorcollege.ui.screens.docs.IdCardsScreen
import com.sollelor.juniorcollege.ui.screens.docs.StudentCertificateScreen
import com.sollelor.juniorcollege.ui.screens.exam.ExamHubScreen
import com.sollelor.juniorcollege.ui.screens.exam.ExamTimetableScreen
import com.sollelor.juniorcollege.ui.screens.exam.MarksTrackerScreen
import com.sollelor.juniorcollege.ui.screens.help.HelpScreen
import com.sollelor.juniorcollege.ui.screens.help.ImportantContactsScreen
import com.sollelor.juniorcollege.ui.screens.help.ManualScreen
import com.sollelor.juniorcollege.ui.screens.insights.AnnualReportScreen
import com.sollelor.juniorcollege.ui.screens.insights.BoardResultsScreen
import com.sollelor.juniorcollege.ui.screens.insights.MonthlyParentReportScreen
import com.sollelor.juniorcollege.ui.screens.insights.ParentContactsScreen
import com.sollelor.juniorcollege.ui.screens.login.ChangePasswordScreen
import com.sollelor.juniorcollege.ui.screens.login.LoginScreen
import com.sollelor.juniorcollege.ui.screens.myday.DailySummaryScreen
import com.sollelor.juniorcollege.ui.screens.myday.StartMyDayScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventAddScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventDetailScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventEditScreen
import com.sollelor.juniorcollege.ui.screens.notices.EventsScreen
import com.sollelor.juniorcollege.ui.screens.notices.HolidaysScreen
import com.sollelor.juniorcollege.ui.screens.notices.NoticesScreen
import com.sollelor.juniorcollege.ui.screens.office.AchievementsScreen
import com.sollelor.juniorcollege.ui.screens.office.InvigilationScreen
import com.sollelor.juniorcollege.ui.screens.office.LeaveRequestsScreen
import com.sollelor.juniorcollege.ui.screens.office.LessonLogScreen
import com.sollelor.juniorcollege.ui.screens.office.MeritCertificatesScreen
import com.sollelor.juniorcollege.ui.screens.office.StaffMeetingsScreen
import com.sollelor.juniorcollege.ui.screens.office.StaffMessagesScreen
import com.sollelor.juniorcollege.ui.screens.office.StaffNoticesScreen
import com.sollelor.juniorcollege.ui.screens.records.AlumniScreen
import com.sollelor.juniorcollege.ui.screens.records.CertificateRegisterScreen
import com.sollelor.juniorcollege.ui.screens.records.DocumentsOutScreen
import com.sollelor.juniorcollege.ui.screens.records.HandoverScreen
import com.sollelor.juniorcollege.ui.screens.records.ScholarshipsScreen
import com.sollelor.juniorcollege.ui.screens.reports.AtRiskStudentsScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceDayListScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceDefaultersScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceMonthlyScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceReportScreen
import com.sollelor.juniorcollege.ui.screens.reports.BatchBoxScreen
import com.sollelor.juniorcollege.ui.screens.reports.BoardExamReadinessScreen
import com.sollelor.juniorcollege.ui.screens.reports.ClassMarksEntryScreen
import com.sollelor.juniorcollege.ui.screens.reports.ConsecutiveAbsenteesScreen
import com.sollelor.juniorcollege.ui.screens.reports.DataQualityScreen
import com.sollelor.juniorcollege.ui.screens.reports.DuplicateStudentsScreen
import com.sollelor.juniorcollege.ui.screens.reports.ExamAnalysisScreen
import com.sollelor.juniorcollege.ui.screens.reports.ExamResultSheetScreen
import com.sollelor.juniorcollege.ui.screens.reports.FeeCollectionScreen
import com.sollelor.juniorcollege.ui.screens.reports.FeesDefaultersScreen
import com.sollelor.juniorcollege.ui.screens.reports.FollowUpsScreen
import com.sollelor.juniorcollege.ui.screens.reports.ReportStudentTableScreen
import com.sollelor.juniorcollege.ui.screens.security.AppLockSettingsScreen
import com.sollelor.juniorcollege.ui.screens.students.PassportPhotosScreen
import com.sollelor.juniorcollege.ui.screens.students.PhotoModeScreen
import com.sollelor.juniorcollege.ui.screens.students.RecycleBinScreen
import com.sollelor.juniorcollege.ui.screens.students.SearchScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentAddScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentAttendanceHistoryScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentContactLogScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentDocumentsScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentEditScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentExamMarksScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentExamsScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentFeesScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentProfileScreen
import com.sollelor.juniorcollege.ui.screens.students.StudentSubjectsScreen
import com.sollelor.juniorcollege.ui.screens.timetable.TeacherWorkloadScreen
import com.sollelor.juniorcollege.ui.screens.timetable.TimetableScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Registers every screen route of the app's navigation graph.
 */
class NavGraphRoutes(
    private val navController: NavHostController,
    private val userName: String,
    private val app: SollelorApp,
    private val scope: CoroutineScope,
    private val userIdState: State<Long>,
) : (NavGraphBuilder) -> Unit {
    /**
     * Each composable call adds one destination keyed by its route pattern, and its content lambda
     * runs only while that destination is shown, not when it is registered. userName is a plain
     * String captured at construction, so a changed name needs a new instance. userIdState is
     * passed as the State itself rather than its value, so a screen that reads it sees later
     * updates. Coroutines launched in scope are not tied to a destination leaving the back stack
     * and live as long as the scope's owner allows.
     */
    override fun invoke(navHost: NavGraphBuilder) {
        // Routes without placeholders take no arguments, so the navigate call must use exactly
        // this string, for example navigate("login").
        navHost.composable("login") {
            LoginScreen(navController)
        }
        // Dashboard is one of many destinations that receive the shared app and scope, while
        // simpler screens such as login get only the controller.
        navHost.composable("dashboard") {
            DashboardScreen(navController, userName, onLogout = DashboardLogout(app, scope, navController))
        }
        // A "?name={name}" part is a query argument. Here filter is a non-nullable String with no
        // default, so it has no fallback value when the query is left off. A call such as
        // navigate("student_list?filter=x") supplies it.
        navHost.composable(
            "student_list?filter={filter}",
            arguments = listOf(navArgument("filter") {
                type = NavType.StringType
                defaultValue = "all"
            }),
        ) { backStackEntry ->
            with(StudentListDestination(navController, userName, app, scope)) { invoke(backStackEntry) }
        }
        // student_add takes no argument, unlike the edit route below, which needs an id in its
        // path.
        navHost.composable("student_add") {
            StudentAddScreen(navController)
        }
        // A "{studentId}" path segment must hold text that NavType.LongType can parse, so
        // navigate("student_edit/42") puts studentId 42 into the entry's arguments.
        navHost.composable(
            "student_edit/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentEditScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L)
        }
        navHost.composable(
            "student_profile/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentProfileScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L, userName)
        }
        navHost.composable(
            "student_attendance_history/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentAttendanceHistoryScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L)
        }
        navHost.composable(
            "student_fees/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentFeesScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L)
        }
        navHost.composable(
            "student_exams/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentExamsScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L)
        }
        navHost.composable(
            "student_subjects/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentSubjectsScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L)
        }
        // Path arguments are filled by position, so "student_exam_marks/7/12" gives studentId 7
        // and examId 12. Swapping the two values at a call site swaps the ids without any error.
        navHost.composable(
            "student_exam_marks/{studentId}/{examId}",
            arguments = listOf(
                navArgument("studentId") { type = NavType.LongType },
                navArgument("examId") { type = NavType.LongType },
            ),
        ) { backStackEntry ->
            StudentExamMarksScreen(
                navController,
                studentId = backStackEntry.arguments?.getLong("studentId") ?: 0L,
                examId = backStackEntry.arguments?.getLong("examId") ?: 0L,
                userName = userName,
            )
        }
        navHost.composable("recycle_bin") {
            RecycleBinScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        // date is the only nullable argument in the graph, so "attendance_mark" alone opens the
        // screen with date null, while "attendance_mark?date=..." supplies a string.
        navHost.composable(
            "attendance_mark?date={date}",
            arguments = listOf(navArgument("date") {
                type = NavType.StringType
                // nullable must be true for a null default, because a non-nullable StringType
                // argument cannot take null as its default value.
                nullable = true
                defaultValue = null
            }),
        ) { backStackEntry ->
            AttendanceScreen(navController, userName, userIdState.value, backStackEntry.arguments?.getString("date"), onLogout = { logout(app, scope, navController) })
        }
        // All four query arguments are non-nullable with no defaults, so callers build the full
        // string, for example "attendance_day_list?date=D&status=S&classId=5&streamId=2". classId
        // and streamId must be valid Long text.
        navHost.composable(
            "attendance_day_list?date={date}&status={status}&classId={classId}&streamId={streamId}",
            arguments = listOf(
                navArgument("date") { type = NavType.StringType },
                navArgument("status") { type = NavType.StringType },
                navArgument("classId") { type = NavType.LongType },
                navArgument("streamId") { type = NavType.LongType },
            ),
        ) { backStackEntry ->
            AttendanceDayListScreen(navController, backStackEntry.arguments?.getString("date").orEmpty(), backStackEntry.arguments?.getString("status").orEmpty(), backStackEntry.arguments?.getLong("classId") ?: 0L, backStackEntry.arguments?.getLong("streamId") ?: 0L)
        }
        navHost.composable("attendance_report") {
            AttendanceReportScreen(navController)
        }
        navHost.composable("attendance_monthly") {
            AttendanceMonthlyScreen(navController)
        }
        navHost.composable("attendance_defaulters") {
            AttendanceDefaultersScreen(navController)
        }
        navHost.composable("fees_defaulters") {
            FeesDefaultersScreen(navController)
        }
        navHost.composable("exam_result_sheet") {
            ExamResultSheetScreen(navController)
        }
        navHost.composable("exam_hub") {
            ExamHubScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("exam_timetable") {
            ExamTimetableScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("exam_admit_cards") {
            with(AdmitCardDestination(navController, userName, app, scope)) { invoke(it) }
        }
        navHost.composable("seating_plan") {
            with(SeatingPlanDestination(navController, userName, app, scope)) { invoke(it) }
        }
        navHost.composable("subject_management") {
            with(SubjectsDestination(navController, userName, app, scope)) { invoke(it) }
        }
        navHost.composable("certificate_report") {
            with(CertificateReportDestination(navController, userName, app, scope)) { invoke(it) }
        }
        navHost.composable("form_fillup_report") {
            with(FormFillupReportDestination(navController, userName, app, scope)) { invoke(it) }
        }
        navHost.composable("form_fillup_tab") {
            with(FormFillupTabDestination(navController, userName, app, scope)) { invoke(it) }
        }
        navHost.composable("board_exam_readiness") {
            BoardExamReadinessScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        // admission_form and enquiry_edit both take enquiryId as a LongType path segment, so the
        // same enquiry id fits either route.
        navHost.composable(
            "admission_form/{enquiryId}",
            arguments = listOf(navArgument("enquiryId") { type = NavType.LongType }),
        ) { backStackEntry ->
            AdmissionFormScreen(navController, enquiryId = backStackEntry.arguments?.getLong("enquiryId") ?: 0L, userName = userName)
        }
        navHost.composable("admission_pipeline") {
            AdmissionPipelineScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("enquiries") {
            EnquiriesScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable(
            "enquiry_edit/{enquiryId}",
            arguments = listOf(navArgument("enquiryId") { type = NavType.LongType }),
        ) { backStackEntry ->
            EnquiryEditScreen(navController, backStackEntry.arguments?.getLong("enquiryId") ?: 0L, userName)
        }
        // mode defaults to "view", so navigate("timetable") and navigate("timetable?mode=view")
        // reach the screen with the same argument value.
        navHost.composable(
            "timetable?mode={mode}",
            arguments = listOf(navArgument("mode") {
                type = NavType.StringType
                defaultValue = "view"
            }),
        ) { backStackEntry ->
            TimetableScreen(navController, userName, onLogout = { logout(app, scope, navController) }, mode = backStackEntry.arguments?.getString("mode") ?: "view")
        }
        navHost.composable("follow_ups") {
            FollowUpsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable(
            "student_contact_log/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentContactLogScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L, userName)
        }
        navHost.composable("passport_photos") {
            PassportPhotosScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("photo_mode") {
            PhotoModeScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("consecutive_absentees") {
            ConsecutiveAbsenteesScreen(navController, userName)
        }
        navHost.composable("duplicate_students") {
            DuplicateStudentsScreen(navController, userName)
        }
        navHost.composable("exam_analysis") {
            ExamAnalysisScreen(navController)
        }
        navHost.composable("at_risk_students") {
            AtRiskStudentsScreen(navController)
        }
        // This is the widest route. title and classId have no default, and every other query
        // argument falls back when omitted. For example, "report_student_table?title=T&classId=3"
        // yields batchId, subjectId and streamId of -1L, the empty-string defaults for gender,
        // caste and extraCol, and hostellerOnly false. Query arguments are matched by name, so a
        // caller's order need not follow the pattern.
        navHost.composable(
            "report_student_table?title={title}&classId={classId}&batchId={batchId}&gender={gender}&caste={caste}&hostellerOnly={hostellerOnly}&extraCol={extraCol}&subjectId={subjectId}&streamId={streamId}",
            arguments = listOf(
                navArgument("title") { type = NavType.StringType },
                navArgument("classId") { type = NavType.LongType },
                navArgument("batchId") {
                    // LongType arguments cannot be nullable, so an omitted batchId is given the
                    // Long default -1L. subjectId and streamId below use the same default.
                    type = NavType.LongType
                    defaultValue = -1L
                },
                navArgument("gender") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("caste") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("hostellerOnly") {
                    // A BoolType query argument parses "true" or "false", so
                    // "...&hostellerOnly=true" sets it and leaving it off gives false.
                    type = NavType.BoolType
                    defaultValue = false
                },
                navArgument("extraCol") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("subjectId") {
                    type = NavType.LongType
                    defaultValue = -1L
                },
                navArgument("streamId") {
                    type = NavType.LongType
                    defaultValue = -1L
                }
            ),
        ) { backStackEntry ->
            ReportStudentTableScreen(navController, userName, ReportStudentTableLogout(app, scope, navController), backStackEntry.arguments)
        }
        navHost.composable("search") {
            SearchScreen(navController)
        }
        navHost.composable("data_quality") {
            DataQualityScreen(navController)
        }
        navHost.composable("holidays") {
            HolidaysScreen(navController)
        }
        navHost.composable("notices") {
            NoticesScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("staff_directory") {
            StaffDirectoryScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("staff_attendance") {
            StaffAttendanceScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("staff_reports") {
            StaffReportsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        // staffId follows the same LongType path rule as the student routes, so
        // "staff_attendance_history/9" gives staffId 9.
        navHost.composable(
            "staff_attendance_history/{staffId}",
            arguments = listOf(navArgument("staffId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StaffAttendanceHistoryScreen(navController, backStackEntry.arguments?.getLong("staffId") ?: 0L)
        }
        navHost.composable("events") {
            EventsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("event_add") {
            EventAddScreen(navController, userName)
        }
        // The edit and detail routes share the eventId path argument, while event_add takes none.
        navHost.composable(
            "event_edit/{eventId}",
            arguments = listOf(navArgument("eventId") { type = NavType.LongType }),
        ) { backStackEntry ->
            EventEditScreen(navController, backStackEntry.arguments?.getLong("eventId") ?: 0L, userName)
        }
        navHost.composable(
            "event_detail/{eventId}",
            arguments = listOf(navArgument("eventId") { type = NavType.LongType }),
        ) { backStackEntry ->
            EventDetailScreen(navController, backStackEntry.arguments?.getLong("eventId") ?: 0L, userName)
        }
        navHost.composable("class_marks_entry") {
            ClassMarksEntryScreen(navController, userName)
        }
        navHost.composable("id_cards") {
            IdCardsScreen(navController)
        }
        navHost.composable("fee_collection") {
            FeeCollectionScreen(navController)
        }
        navHost.composable("promotion") {
            PromotionScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        // student_certificate and student_documents use the same "{studentId}" path form as
        // student_profile, so one numeric id opens any of them.
        navHost.composable(
            "student_certificate/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentCertificateScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L)
        }
        navHost.composable(
            "student_documents/{studentId}",
            arguments = listOf(navArgument("studentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            StudentDocumentsScreen(navController, backStackEntry.arguments?.getLong("studentId") ?: 0L)
        }
        navHost.composable("app_lock") {
            AppLockSettingsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("help") {
            HelpScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("important_contacts") {
            ImportantContactsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("manual") {
            ManualScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("user_guide") {
            SollelorAppRootUserGuideRoute(navController, userName, app, scope)(this, it)
        }
        navHost.composable("activity_log") { backStackEntry ->
            SollelorAppRootActivityLogRoute(navController, userName, app, scope)(this, backStackEntry)
        }
        navHost.composable("reports") {
            SollelorAppRootReportsRoute(navController, userName, app, scope)(this, it)
        }
        navHost.composable("master_settings") {
            MasterSettingsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("backup") {
            BackupScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("csv_import") {
            CsvImportScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        // forced defaults to false, so navigate("change_password") and
        // navigate("change_password?forced=true") reach the same screen with different flag
        // values. This screen gets userIdState but not app or scope.
        navHost.composable(
            "change_password?forced={forced}",
            arguments = listOf(navArgument("forced") {
                type = NavType.BoolType
                defaultValue = false
            }),
        ) { backStackEntry ->
            ChangePasswordScreen(navController, userIdState)
        }
        // user_management receives userIdState together with the shared app and scope, which
        // only attendance_mark also gets.
        navHost.composable("user_management") {
            UserManagementScreen(navController, userName, onLogout = { logout(app, scope, navController) }, userIdState)
        }
        navHost.composable("batch_box") {
            BatchBoxScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("staff_letters") {
            StaffLettersScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("start_my_day") {
            StartMyDayScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("daily_summary") {
            DailySummaryScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("scholarships") {
            ScholarshipsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("docs_out") {
            DocumentsOutScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("handover") {
            HandoverScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("alumni") {
            AlumniScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("certificate_register") {
            CertificateRegisterScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        // studentId is optional here, unlike in the path-style student routes. "achievements"
        // alone gives -1L and "achievements?studentId=42" gives 42, so one destination serves both
        // forms.
        navHost.composable(
            "achievements?studentId={studentId}",
            arguments = listOf(navArgument("studentId") {
                type = NavType.LongType
                defaultValue = -1L
            }),
        ) { backStackEntry ->
            AchievementsScreen(navController, userName, onLogout = { logout(app, scope, navController) }, backStackEntry.arguments?.getLong("studentId") ?: -1L)
        }
        navHost.composable("leave_requests") {
            LeaveRequestsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("lesson_log") {
            LessonLogScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("staff_messages") {
            StaffMessagesScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("staff_meetings") {
            StaffMeetingsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("staff_notices") {
            StaffNoticesScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("invigilation") {
            InvigilationScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("merit_certificates") {
            MeritCertificatesScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("annual_report") {
            AnnualReportScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("marks_tracker") {
            MarksTrackerScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("teacher_workload") {
            TeacherWorkloadScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("board_results") {
            BoardResultsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        navHost.composable("monthly_parent_report") {
            MonthlyParentReportScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
        // A new destination needs one more composable call in this function with its own pattern.
        // A screen that needs the shared app or scope takes them from the fields captured at
        // construction.
        navHost.composable("parent_contacts") {
            ParentContactsScreen(navController, userName, onLogout = { logout(app, scope, navController) })
        }
    }
}
