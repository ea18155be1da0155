/*
 * The enquiries list (drawer screen): counts, filters by session, stage and the special lists
 * (follow-ups due, not migrated, documents late), a search, and one card per enquiry with Call and
 * Edit. A card opens the admission form; New enquiry opens an empty enquiry.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.AdmissionDocs

/** Lists, filters and searches the admissions enquiries. */
@Composable
fun EnquiriesScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The context is kept because it is passed on to EnquiriesListContent along with the app.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory runs only when this screen has no EnquiriesViewModel yet.
    val vm: EnquiriesViewModel = viewModel(factory = viewModelFactory {
        initializer { EnquiriesViewModel(app.enquiryRepository, app.masterRepository) }
    })
    // The rows are kept as a State, not unwrapped, because EnquiriesEmpty and the list read
    // rows.value themselves.
    val rows = vm.rows.collectAsState()
    val editTarget by vm.editTarget.collectAsState()
    // When editTarget becomes non-null, the view model is told with editOpened before navigation
    // opens that enquiry; a null target does nothing.
    LaunchedEffect(editTarget) {
        val id = editTarget ?: return@LaunchedEffect
        vm.editOpened()
        navController.navigate("enquiry_edit/$id")
    }
    val isAdmin = LocalIsAdmin.current
    // The filters are kept as MutableState objects so the filter composables can both read and set
    // them; remember keeps them across recompositions only.
    val special = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val session = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    // One date is used for the documents check, the due count and the filtering, so they agree
    // with each other.
    val today = EnquiryRepository.today()

    val all = rows.value
    // Blank sessions are dropped and duplicates removed; the chips run in descending string order.
    val sessions = all.map { it.session }.filter { it.isNotBlank() }.distinct().sortedDescending()
    // A null session means no session filter, so every row is in session.
    val inSession = all.filter { session.value == null || it.session == session.value }
    // Only enquiries in the chosen session are checked, and only the ids are kept, so the banner,
    // the chip count and the docs filter all use the same set.
    val docsLate = AdmissionDocs.due(inSession.map { it.e }, today).map { it.first.id }.toSet()
    // Counts are taken on normalized statuses, matching how the status chips look up their counts.
    val counts = inSession.groupingBy { EnquiryStatus.normalize(it.e.status) }.eachCount()
    // The search, the stage or special list and the late-documents set are all applied to the rows
    // of the chosen session.
    val filtered = filterEnquiries(inSession, special.value, status.value, query.value, today, docsLate)

    // New enquiry opens enquiry_edit/0, the route for an empty enquiry; the 88 dp bottom padding
    // keeps the last card clear of the floating button.
    AppScaffold(
        navController = navController,
        title = "Enquiries",
        currentRoute = "enquiries",
        userName = userName,
        onLogout = onLogout,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { navController.navigate("enquiry_edit/0") },
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("New enquiry") },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = EnquiriesListContent(
                docsLate = docsLate,
                sessions = sessions,
                filtered = filtered,
                inSession = inSession,
                inProgress = inSession.count { EnquiryStatus.isOpen(it.e.status) },
                enrolled = counts[EnquiryStatus.ENROLLED] ?: 0,
                navController = navController,
                special = special,
                status = status,
                session = session,
                query = query,
                dueCount = inSession.count { isDue(today, it.e) },
                counts = counts,
                notMigratedCount = inSession.count { notMigrated(it.e) },
                docsLateCount = docsLate.size,
                rows = rows,
                today = today,
                isAdmin = isAdmin,
                context = context,
                viewModel = vm,
                userName = userName,
            ),
        )
    }
}
