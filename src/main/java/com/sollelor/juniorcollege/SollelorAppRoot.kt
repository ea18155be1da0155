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
import com.sollelor.juniorcollege.util.PushMessaging
// Issue 13: attendance, fees and student reports
import com.sollelor.juniorcollege.ui.screens.attendance.AttendanceScreen
import com.sollelor.juniorcollege.ui.screens.reports.AtRiskStudentsScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceDayListScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceDefaultersScreen
import com.sollelor.juniorcollege.ui.screens.reports.ConsecutiveAbsenteesScreen
import com.sollelor.juniorcollege.ui.screens.reports.DuplicateStudentsScreen
import com.sollelor.juniorcollege.ui.screens.reports.FeeCollectionScreen
import com.sollelor.juniorcollege.ui.screens.reports.FeesDefaultersScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceMonthlyScreen
import com.sollelor.juniorcollege.ui.screens.reports.AttendanceReportScreen
import kotlinx.coroutines.CoroutineScope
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
