/*
 * Holds the state of the backup and sync screen as StateFlows: the list of backup files, a
 * one-shot user message, and the sync status. Backup work runs on Dispatchers.IO inside
 * viewModelScope. Every action that adds or removes a backup calls refresh afterwards, so the list
 * follows what the repository reports. Outcomes reach the user as text in message, which stays set
 * until clearMessage is called. A successful restore always ends in an app restart.
 */
package com.sollelor.juniorcollege.ui.screens.backup

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.BackupFile
import com.sollelor.juniorcollege.data.repository.BackupRepository
import com.sollelor.juniorcollege.data.repository.SyncRepository
import com.sollelor.juniorcollege.data.repository.SyncResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupViewModel(
    private val backups: BackupRepository,
    private val sync: SyncRepository
) : ViewModel() {

    private val _backupList = MutableStateFlow<List<BackupFile>>(emptyList())
    val backupList: StateFlow<List<BackupFile>> = _backupList

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // ---- Sync ----
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing
    private val _lastResult = MutableStateFlow<SyncResult?>(null)
    val lastResult: StateFlow<SyncResult?> = _lastResult
    /**
     * A stored time of zero or less becomes null, meaning no sync has been recorded; for example 0
     * gives null.
     */
    private val _lastSyncedAt = MutableStateFlow<Long?>(sync.lastSyncMillis().takeIf { it > 0 })
    val lastSyncedAt: StateFlow<Long?> = _lastSyncedAt
    private val _lastSummary = MutableStateFlow(sync.lastSyncSummary())
    val lastSummary: StateFlow<String?> = _lastSummary

    init {
        // Loads the list at construction, so the screen has data before any action runs.
        refresh()
    }

    fun refresh() {
        _backupList.value = backups.listBackups()
    }

    /** Create a backup of the current database. */
    fun createBackup() {
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { backups.createManualBackup() } }
            // Runs whether creation succeeded or failed, so the list shows whatever files now
            // exist.
            refresh()
            _message.value =
                if (result.isSuccess) "Backup created" else "Backup failed: ${result.exceptionOrNull()?.message ?: ""}"
        }
    }

    /**
     * Writes the given [source] backup to [uri].
     */
    fun exportTo(uri: Uri, source: BackupFile) {
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) {
                backups.exportDatabase(uri, source.file)
            }}
            _message.value =
                if (result.isSuccess) "Saved to file"
                else "Couldn't save: ${result.exceptionOrNull()?.message ?: ""}"
        }
    }

    /**
     * Creates a fresh backup, then hands it to [onReady]. No backup → user-facing error.
     */
    fun createBackupForExport(onReady: (BackupFile) -> Unit) {
        viewModelScope.launch {
            val backup = runCatching { withContext(Dispatchers.IO) {
                backups.createManualBackup()
            } }.getOrNull()
            refresh()
            // getOrNull drops the exception, so this failure text carries no detail, unlike
            // createBackup.
            if (backup != null) onReady(backup) else _message.value = "Backup failed"
        }
    }

    /** Restores the database from the file at [uri], then restarts the app. */
    fun importFrom(uri: Uri) {
        viewModelScope.launch {
            val attempt = runCatching { withContext(Dispatchers.IO) { backups.importDatabase(uri) } }
            if (attempt.isSuccess) {
                _message.value = "Backup restored. The app is restarting…"
                // Keeps the success message visible for a moment before the process restarts.
                delay(1500)
                backups.restartApp()
            } else {
                _message.value = "Restore failed: ${attempt.exceptionOrNull()?.message ?: ""}"
                // If the failed import left the database closed, restart so the app
                // doesn't keep running on it.
                if (backups.databaseClosed) {
                    // Waits longer than the success path, so the error text stays readable before
                    // the restart.
                    delay(2500)
                    backups.restartApp()
                }
            }
        }
    }

    fun delete(backup: BackupFile) {
        // Deletes on the calling thread rather than on Dispatchers.IO, then re-reads the list.
        backups.deleteBackup(backup)
        refresh()
    }

    fun syncNow() {
        viewModelScope.launch {
            // isSyncing stays true for the whole syncAll call.
            _isSyncing.value = true
            val result = sync.syncAll()
            _lastResult.value = result
            _lastSummary.value = sync.lastSyncSummary()
            // The time changes only on success, while lastResult and lastSummary update after
            // every attempt.
            if (result.success) _lastSyncedAt.value = System.currentTimeMillis()
            _isSyncing.value = false
        }
    }

    fun clearMessage() {
        // Clearing lets the screen show each message only once.
        _message.value = null
    }
}
