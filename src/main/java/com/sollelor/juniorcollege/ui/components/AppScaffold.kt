/*
 * The frame of every "drawer" screen: a top bar with the screen's title and a menu button, and a
 * side drawer listing the screens the signed-in user may open (filtered through Modules by the
 * user's admin flag and modules), the user's name, and Log out. The current screen is marked in
 * the drawer; picking another opens it on top of the dashboard, so Back from any drawer screen
 * returns to the dashboard.
 */
package com.sollelor.juniorcollege.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.WorkHistory
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.LocalModules
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.Modules
import kotlinx.coroutines.launch

/** One drawer line: the [label] shown, its [icon], and the [route] it opens. */
data class DrawerEntry(val label: String, val route: String, val icon: ImageVector)

/** A titled group of drawer lines. */
data class DrawerSection(val title: String, val entries: List<DrawerEntry>)

/** Every drawer line, grouped; each route is one the navigation graph registers. */
val DrawerSections: List<DrawerSection> = listOf(
    DrawerSection("Today", listOf(
        DrawerEntry("Dashboard", Routes.HOME, Icons.Filled.Dashboard),
        DrawerEntry("My day", "start_my_day", Icons.Filled.Today),
        DrawerEntry("Search", "search", Icons.Filled.Search),
        DrawerEntry("Daily summary", "daily_summary", Icons.AutoMirrored.Filled.EventNote),
    )),
    DrawerSection("Students", listOf(
        DrawerEntry("Students", Routes.studentList("all"), Icons.Filled.School),
        DrawerEntry("Add student", "student_add", Icons.Filled.PersonAdd),
        DrawerEntry("Attendance", "attendance_mark", Icons.Filled.CheckCircle),
        DrawerEntry("Timetable", Routes.timetable("view"), Icons.Filled.Schedule),
        DrawerEntry("Passport photos", "passport_photos", Icons.Filled.Badge),
    )),
    DrawerSection("Exams", listOf(
        DrawerEntry("Exams", "exam_hub", Icons.Filled.Quiz),
        DrawerEntry("Marks entry", "class_marks_entry", Icons.Filled.TableChart),
        DrawerEntry("Subjects", "subject_management", Icons.AutoMirrored.Filled.MenuBook),
        DrawerEntry("Seating plan", "seating_plan", Icons.Filled.Groups),
        DrawerEntry("Board results", "board_results", Icons.Filled.EmojiEvents),
        DrawerEntry("Invigilation", "invigilation", Icons.Filled.Quiz),
    )),
    DrawerSection("Office", listOf(
        DrawerEntry("Enquiries", "enquiries", Icons.Filled.ContactPhone),
        DrawerEntry("Admission pipeline", "admission_pipeline", Icons.Filled.TrendingUp),
        DrawerEntry("Fee collection", "fee_collection", Icons.Filled.CurrencyRupee),
        DrawerEntry("Fees defaulters", "fees_defaulters", Icons.Filled.CurrencyRupee),
        DrawerEntry("Documents out", "docs_out", Icons.Filled.Folder),
        DrawerEntry("Documents handover", "handover", Icons.Filled.Inventory2),
        DrawerEntry("Certificate register", "certificate_register", Icons.Filled.Description),
        DrawerEntry("Alumni", "alumni", Icons.Filled.People),
        DrawerEntry("Scholarships", "scholarships", Icons.Filled.School),
        DrawerEntry("Merit certificates", "merit_certificates", Icons.Filled.EmojiEvents),
        DrawerEntry("Notices", "notices", Icons.Filled.Campaign),
        DrawerEntry("Events", "events", Icons.Filled.Event),
        DrawerEntry("Achievements", "achievements", Icons.Filled.EmojiEvents),
    )),
    DrawerSection("Staff", listOf(
        DrawerEntry("Staff directory", "staff_directory", Icons.Filled.People),
        DrawerEntry("Staff attendance", "staff_attendance", Icons.Filled.CheckCircle),
        DrawerEntry("Staff reports", "staff_reports", Icons.Filled.BarChart),
        DrawerEntry("Staff letters", "staff_letters", Icons.Filled.Description),
        DrawerEntry("Leave requests", "leave_requests", Icons.Filled.WorkHistory),
        DrawerEntry("Lesson log", "lesson_log", Icons.AutoMirrored.Filled.Assignment),
        DrawerEntry("Staff messages", "staff_messages", Icons.Filled.Chat),
        DrawerEntry("Staff notices", "staff_notices", Icons.Filled.Campaign),
        DrawerEntry("Staff meetings", "staff_meetings", Icons.Filled.Groups),
    )),
    DrawerSection("Reports", listOf(
        DrawerEntry("Reports", "reports", Icons.Filled.BarChart),
        DrawerEntry("Batch in a Box", "batch_box", Icons.Filled.Inventory2),
        DrawerEntry("Annual report", "annual_report", Icons.Filled.BarChart),
        DrawerEntry("Monthly parent report", "monthly_parent_report", Icons.Filled.Chat),
        DrawerEntry("Parent contacts", "parent_contacts", Icons.Filled.ContactPhone),
    )),
    DrawerSection("Administration", listOf(
        DrawerEntry("Users", "user_management", Icons.Filled.ManageAccounts),
        DrawerEntry("Master settings", "master_settings", Icons.Filled.Settings),
        DrawerEntry("Promote / Rollover", "promotion", Icons.Filled.School),
        DrawerEntry("CSV import", "csv_import", Icons.Filled.UploadFile),
        DrawerEntry("Backup & sync", "backup", Icons.Filled.Backup),
        DrawerEntry("Activity log", "activity_log", Icons.Filled.History),
        DrawerEntry("Recycle bin", "recycle_bin", Icons.Filled.Delete),
    )),
    DrawerSection("Account & help", listOf(
        DrawerEntry("Change password", Routes.changePassword(false), Icons.Filled.Key),
        DrawerEntry("App lock", "app_lock", Icons.Filled.Lock),
        DrawerEntry("Important contacts", "important_contacts", Icons.Filled.ContactPhone),
        DrawerEntry("Help & About", "help", Icons.AutoMirrored.Filled.HelpOutline),
    )),
)

/** The drawer sections cut down to the lines the user may open; sections left empty are dropped. */
fun drawerSectionsFor(isAdmin: Boolean, modules: Set<String>): List<DrawerSection> =
    DrawerSections.mapNotNull { section ->
        val open = section.entries.filter { Modules.allowedRoute(it.route, isAdmin, modules) }
        // A section whose entries all fail Modules.allowedRoute becomes null here, and mapNotNull
        // drops it, so the drawer never shows a heading with no lines under it. Kept sections keep
        // their title, their place in DrawerSections, and the listed order of their remaining
        // entries.
        if (open.isEmpty()) null else section.copy(entries = open)
    }

/**
 * A drawer screen's frame. [title] goes in the top bar; [currentRoute] (the screen's registered
 * route, e.g. "attendance_mark" or "achievements?studentId={studentId}") is marked in the drawer;
 * [userName] heads the drawer and [onLogout] runs from its Log out line. [content] gets the
 * padding the top bar takes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScaffold(
    navController: NavController,
    title: String,
    currentRoute: String,
    userName: String,
    onLogout: () -> Unit,
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The drawer starts closed and stays remembered across recompositions. Opening and closing it
    // are suspend calls, which is why the coroutine scope below is needed.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Each open or close animation is launched in this scope, which is cancelled when AppScaffold
    // leaves the composition, so an animation still running is not left behind.
    val scope = rememberCoroutineScope()
    // Only the routes the navigation graph holds can be opened, so only those are listed.
    val sections = drawerSectionsFor(LocalIsAdmin.current, LocalModules.current).mapNotNull { section ->
        section.entries.filter { navController.graph.hasDeepLink(Uri.parse("android-app://androidx.navigation/${it.route}")) }
            .takeIf { it.isNotEmpty() }?.let { section.copy(entries = it) }
    }
    // Both this screen's route and each entry's route go through the same Modules.routeName before
    // they are compared. A registered route carrying arguments, such as
    // "achievements?studentId={studentId}", is therefore compared in the same form as the drawer's
    // plain "achievements".
    val here = Modules.routeName(currentRoute)

    // The drawer wraps the whole Scaffold, so when it opens it slides over both the top bar and
    // the screen's content.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // The column scrolls because the drawer can be taller than the screen: with every
                // line allowed there are 53 entries in 8 sections, plus the header and Log out.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                    // Top margin above the signed-in header.
                    Spacer(Modifier.height(16.dp))
                    // The header row uses 16 dp of horizontal padding, the same start inset as the
                    // section titles below, so the two line up.
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The account icon has a null description because it is decorative; the
                        // text beside it says who is signed in.
                        Icon(Icons.Filled.AccountCircle, null)
                        Spacer(Modifier.width(12.dp))
                        // Two stacked lines: a small label above the user's name in semi-bold.
                        Column {
                            Text("Signed in as", style = MaterialTheme.typography.labelSmall)
                            // userName is shown exactly as passed in, so an empty string leaves a
                            // blank line under "Signed in as".
                            Text(userName, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // Each kept section draws a divider, then its title, then its lines. The
                    // divider before the first section also separates it from the header.
                    sections.forEach { section ->
                        HorizontalDivider(Modifier.padding(vertical = 6.dp))
                        // Section titles use the primary colour and small title style so they read
                        // as headings, not as lines that can be tapped.
                        Text(
                            section.title,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
                        )
                        // Each line is marked selected when its route name equals the current
                        // screen's name. For example, while on "attendance_mark", the Attendance
                        // line is highlighted.
                        section.entries.forEach { entry ->
                            val selected = Modules.routeName(entry.route) == here
                            // Tapping a line starts closing the drawer without waiting for the
                            // animation. Tapping the already-selected line only closes the drawer;
                            // it does not navigate again to the screen already showing.
                            NavigationDrawerItem(
                                label = { Text(entry.label) },
                                icon = { Icon(entry.icon, null) },
                                selected = selected,
                                onClick = {
                                    scope.launch { drawerState.close() }
                                    if (!selected) navController.openFromDrawer(entry.route)
                                },
                            )
                        }
                    }
                    // This divider and the Log out line always appear, even when every section has
                    // been filtered out.
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    // Log out is never shown as selected. Its click starts closing the drawer and
                    // calls onLogout straight away, without waiting for the close to finish.
                    NavigationDrawerItem(
                        label = { Text("Log out") },
                        icon = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
                        selected = false,
                        onClick = {
                            scope.launch { drawerState.close() }
                            onLogout()
                        },
                    )
                    // Bottom margin, so the last line is not flush with the drawer's edge.
                    Spacer(Modifier.height(16.dp))
                }
            }
        },
    ) {
        // The screen's content receives the Scaffold's inner padding, so it starts below the top
        // bar instead of being drawn under it.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            // The menu button has no text, so this description is what screen
                            // readers announce for it.
                            Icon(Icons.Filled.Menu, contentDescription = "Open menu")
                        }
                    },
                    colors = sollelorTopBarColors(),
                )
            },
            floatingActionButton = floatingActionButton,
        ) { padding -> content(padding) }
    }
}

/**
 * Opens [route] from the drawer: on top of the dashboard when it is on the back stack (so Back
 * returns there and drawer screens don't pile up), and never twice in a row.
 */
private fun NavController.openFromDrawer(route: String) {
    // getBackStackEntry throws when no entry on the back stack has that route. runCatching turns
    // that throw into a true or false answer instead of a crash.
    val homeOnStack = runCatching { getBackStackEntry(Routes.HOME) }.isSuccess
    // Every drawer navigation goes through these options, so the stack stays the same shape
    // whichever line is tapped.
    navigate(route) {
        // popUpTo keeps the dashboard itself and removes everything above it. For example, the
        // stack Home → Attendance becomes Home → Notices when Notices is picked. When the
        // dashboard is not on the stack, nothing is popped and the route is pushed onto the stack
        // as it is.
        if (homeOnStack) popUpTo(Routes.HOME)
        // If the route is already on top of the stack, no second copy is pushed.
        launchSingleTop = true
    }
}
