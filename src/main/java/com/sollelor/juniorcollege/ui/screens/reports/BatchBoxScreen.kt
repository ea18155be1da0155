/*
 * Shows a class, with optional stream, section and batch filters, as a list of summary cards plus
 * a roll list that can be expanded. The dropdown options come from repository flows collected as
 * Compose state. Changing any of the four selections restarts a LaunchedEffect. It clears the
 * cards to show a spinner, runs loadBatchParts on the IO dispatcher, then publishes the roll and
 * the cards. Each card navigates to its own route only when Modules.allowedRoute accepts that
 * route for the admin flag and module set; otherwise it is inert.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.LocalModules
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.util.Modules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// Batch in a Box
// Shows everything about one class on a single screen. Each part opens its
// own screen when the user is allowed to see it.
// ---------------------------------------------------------------------------
@Composable
fun BatchBoxScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The cast throws ClassCastException if the application context is not a SollelorApp.
    val app = LocalContext.current.applicationContext as SollelorApp
    val isAdmin = LocalIsAdmin.current
    val modules = LocalModules.current

    // Each list starts empty, so the dropdowns have no options until the repository flows emit for
    // the first time.
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    val streams by app.masterRepository.allStreams().collectAsState(initial = emptyList())
    val sections by app.masterRepository.sections().collectAsState(initial = emptyList())
    val batches by app.masterRepository.batches().collectAsState(initial = emptyList())

    // A null class id means nothing is picked yet; a null stream, section or batch id means no
    // filter, shown as the "All" entry.
    var classId by remember { mutableStateOf<Long?>(null) }
    var streamId by remember { mutableStateOf<Long?>(null) }
    var sectionId by remember { mutableStateOf<Long?>(null) }
    var batchId by remember { mutableStateOf<Long?>(null) }

    // Null here means either that no class is picked or that a load is still running, which keeps
    // a loading state separate from a loaded empty list.
    var parts by remember { mutableStateOf<List<BoxPart>?>(null) }
    var roll by remember { mutableStateOf<List<String>>(emptyList()) }
    var showRoll by remember { mutableStateOf(false) }

    // Rebuild the panels whenever the class or any filter changes.
    val seeFees = isAdmin || "fees" in modules
    // Keying on all four ids cancels a running load when any selection changes. Because
    // withContext checks for cancellation on return, the older result is never assigned over a
    // newer one.
    LaunchedEffect(classId, streamId, sectionId, batchId) {
        // With no class picked, the cards are cleared and no load starts.
        val cid = classId ?: run { parts = null; return@LaunchedEffect }
        // Clearing before the IO call makes the screen show the spinner instead of cards from the
        // previous selection.
        parts = null
        val (loaded, rollList) = withContext(Dispatchers.IO) {
            loadBatchParts(app, cid, seeFees, batchId, sectionId, streamId)
        }
        // The roll is assigned before the cards, so the roll count is already current when the
        // card list appears.
        roll = rollList
        parts = loaded
    }

    AppScaffold(navController, "Batch in a Box", "batch_box", userName, onLogout) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Text(
                "Pick a class to see everything about it on one screen.",
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledDropdown(
                    "Class", classes, classId, { it.name }, { it.id },
                    { classId = it }, Modifier.weight(1f)
                )
                // A leading null entry stands for "All streams" with the id -1L. For example,
                // picking it passes -1L back, takeIf rejects it and streamId becomes null. The
                // current value falls back to -1L so that this entry shows as selected when there
                // is no filter.
                LabeledDropdown(
                    "Stream", listOf(null) + streams, streamId ?: -1L,
                    { it?.name ?: "All streams" }, { it?.id ?: -1L },
                    { streamId = it?.takeIf { id -> id != -1L } }, Modifier.weight(1f)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sections use the same -1L sentinel for "All sections", mapped back to null.
                LabeledDropdown(
                    "Section", listOf(null) + sections, sectionId ?: -1L,
                    { it?.name ?: "All sections" }, { it?.id ?: -1L },
                    { sectionId = it?.takeIf { id -> id != -1L } }, Modifier.weight(1f)
                )
                // Batches use the same -1L sentinel for "All batches", mapped back to null.
                LabeledDropdown(
                    "Batch", listOf(null) + batches, batchId ?: -1L,
                    { it?.name ?: "All batches" }, { it?.id ?: -1L },
                    { batchId = it?.takeIf { id -> id != -1L } }, Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(12.dp))

            // The class check comes first, so the spinner only appears once a class has been
            // picked.
            when {
                classId == null -> EmptyState("Pick a class above.")
                parts == null -> CircularProgressIndicator()
                else -> {
                    // each part opens its own screen when allowed
                    parts!!.forEach { p ->
                        val allowed = p.route?.let { Modules.allowedRoute(it, isAdmin, modules) } ?: false
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).then(
                                if (allowed) Modifier.clickable { p.route?.let { navController.navigate(it) } }
                                else Modifier
                            ),
                            colors = CardDefaults.elevatedCardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        ) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(p.title, fontWeight = FontWeight.Bold)
                                    // For parts with a route the user is not allowed to open, the
                                    // loaded detail is replaced with a plan notice.
                                    val detail = if (allowed || p.route == null) p.detail else "Not available on your plan"
                                    Text(detail,
                                        color = MaterialTheme.colorScheme.outline,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                if (allowed) Icon(Icons.Default.ChevronRight, null)
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    // roll preview
                    TextButton(onClick = { showRoll = !showRoll }) {
                        Icon(
                            if (showRoll) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            null, Modifier.size(18.dp)
                        )
                        // The count is shown even while the list is collapsed.
                        Text("Roll (" + roll.size + ")")
                    }
                    // showRoll is remembered without keys, so an expanded roll stays open when the
                    // filters change.
                    if (showRoll) {
                        roll.forEach { Text(it, Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
