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
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.sollelor.juniorcollege.data.local.entity.UserRole
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.LocalModules
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.util.PushMessaging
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
        // The graph: every route of the app (NavGraphRoutes). It is made again when the signed-in
        // name changes, since the routes hand the name to their screens.
        val routes = remember(userName) { NavGraphRoutes(navController, userName.orEmpty(), app, scope, userId) }
        NavHost(navController, startDestination = if (startSignedIn) Routes.HOME else LOGIN_ROUTE, builder = routes)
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
