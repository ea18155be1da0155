/*
 * Backup & sync: make a copy of the database on this phone, list the copies with their size and
 * time, save one to a file the user picks (Export), restore from a picked file (Import, after a
 * warning), delete a copy, and sync with the cloud now, showing the last sync's result. The work
 * is BackupViewModel's; its message is shown at the top until dismissed.
 */
package com.sollelor.juniorcollege.ui.screens.backup

import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.repository.BackupFile
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch milliseconds as day, short month name, four-digit year and 12-hour time with
 * AM/PM. The locale is fixed to US, so month names and AM/PM stay in English whatever the phone's
 * language. The time zone is the device default. A new formatter is built on every call, so no
 * formatter state is shared between callers.
 */
private fun stamp(ms: Long): String = SimpleDateFormat("dd-MMM-yyyy h:mm a", Locale.US).format(Date(ms))

/** Backup & sync, a drawer screen. */
@Composable
fun BackupScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // The repositories come from the application object, so this cast assumes the app's
    // Application class is SollelorApp.
    val app = context.applicationContext as SollelorApp
    // The initializer runs only when no BackupViewModel exists yet for this screen. The
    // repositories are passed in once, and the same ViewModel is reused across recompositions.
    val vm: BackupViewModel = viewModel(
        factory = viewModelFactory { initializer { BackupViewModel(app.backupRepository, app.syncRepository) } }
    )
    // Each StateFlow is collected as Compose state, so any change in the ViewModel recomposes the
    // screen.
    val backups by vm.backupList.collectAsState()
    val message by vm.message.collectAsState()
    val syncing by vm.isSyncing.collectAsState()
    val lastResult by vm.lastResult.collectAsState()
    val lastSyncedAt by vm.lastSyncedAt.collectAsState()
    val lastSummary by vm.lastSummary.collectAsState()
    // The backup an Export is for, while the file picker is open.
    var exporting by remember { mutableStateOf<BackupFile?>(null) }
    // The backup awaiting delete confirmation. While it is non-null, the confirm dialog below is
    // shown.
    var deleting by remember { mutableStateOf<BackupFile?>(null) }
    // True while the restore warning is shown; the file picker opens only after the user accepts
    // it.
    var askImport by remember { mutableStateOf(false) }

    // The result callback gets the chosen Uri, or null if the user cancelled. The pending backup
    // is read and cleared before anything else, so a cancelled picker leaves no stale export
    // behind. Writing happens only when both the Uri and the backup are present.
    val saveTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val b = exporting
        exporting = null
        if (uri != null && b != null) vm.exportTo(uri, b)
    }
    // OpenDocument hands back null on cancel, in which case nothing is restored.
    val openFrom = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importFrom(uri)
    }

    // The confirm button deletes first and then clears the state, which closes the dialog.
    // Dismissing or cancelling only clears the state.
    deleting?.let { b ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete backup?") },
            text = { Text(b.file.name) },
            confirmButton = { TextButton(onClick = { vm.delete(b); deleting = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
    if (askImport) {
        AlertDialog(
            onDismissRequest = { askImport = false },
            title = { Text("Restore a backup?") },
            text = { Text("Everything on this phone is replaced by the backup you pick, and the app restarts.") },
            confirmButton = { TextButton(onClick = { askImport = false; openFrom.launch(arrayOf("*/*")) }) { Text("Choose file") } },
            dismissButton = { TextButton(onClick = { askImport = false }) { Text("Cancel") } },
        )
    }

    AppScaffold(navController, "Backup & Sync", "backup", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The message row is emitted only while a message exists; OK hands the dismissal to
            // the ViewModel.
            message?.let { m ->
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(m, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = { vm.clearMessage() }) { Text("OK") }
                    }
                }
            }
            item {
                SectionCard("Cloud sync") {
                    // lastSyncedAt is in epoch milliseconds and is shown through stamp; null means
                    // no sync has been recorded.
                    Text(lastSyncedAt?.let { "Last synced ${stamp(it)}" } ?: "Not synced yet", style = MaterialTheme.typography.bodySmall)
                    // The success flag picks both the wording and the colour. A failure shows the
                    // ViewModel's message instead of the pushed and pulled counts.
                    lastResult?.let { r ->
                        Text(
                            if (r.success) "Last sync: sent ${r.pushed}, received ${r.pulled}" else "Last sync failed: ${r.message}",
                            color = if (r.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        )
                    }
                    lastSummary?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    // The button is disabled while a sync is running, so a second sync cannot be
                    // started from here until it ends.
                    Button(onClick = { vm.syncNow() }, enabled = !syncing) { Text(if (syncing) "Syncing…" else "Sync now") }
                }
            }
            item {
                SectionCard("Backups on this phone") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { vm.createBackup() }) { Text("Create backup") }
                        // Order matters here. The callback receives the freshly made backup and
                        // stores it in exporting before launching the picker. The picker's result
                        // callback reads that value to know which backup to write. The file name
                        // becomes the picker's suggested name.
                        OutlinedButton(onClick = {
                            vm.createBackupForExport { b -> exporting = b; saveTo.launch(b.file.name) }
                        }) { Text("Export new") }
                        OutlinedButton(onClick = { askImport = true }) { Text("Import") }
                    }
                }
            }
            if (backups.isEmpty()) item { EmptyState("No backups yet — tap Create backup.") }
            // Rows are keyed by file path, so each row keeps its identity when a backup above it
            // is added or deleted.
            items(backups, key = { it.file.path }) { b ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(b.file.name, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${Formatter.formatShortFileSize(context, b.file.length())} • ${stamp(b.file.lastModified())}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Same flow as Export new, but for an existing copy: remember the backup,
                        // then open the picker.
                        IconButton(onClick = { exporting = b; saveTo.launch(b.file.name) }) { Icon(Icons.Default.Save, "Export ${b.file.name}") }
                        // Deletion only opens the confirm dialog; the file is removed from there.
                        IconButton(onClick = { deleting = b }) {
                            Icon(Icons.Default.Delete, "Delete ${b.file.name}", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
}
