/*
 * Backups of the local database as copies of the Room file. A backup is made after a WAL
 * checkpoint, so the single file holds every committed row; backups live in the app's private
 * "backups" folder, newest first. A backup can be written to a file the user picks, and a chosen
 * file can replace the database (checked to be an SQLite file first); after that the app restarts
 * so that everything reopens on the restored data.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.room.RoomDatabase
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One backup copy of the database. */
data class BackupFile(val file: File)

/** Makes, lists, exports, restores and deletes database backups of [database] (file [databaseName]). */
class BackupRepository(
    private val context: Context,
    private val database: RoomDatabase,
    private val databaseName: String,
) {
    private val dir: File get() = File(context.filesDir, "backups").apply { mkdirs() }
    private val dbFile: File get() = context.getDatabasePath(databaseName)

    /** True once a restore has closed the database; the app must restart before using it again. */
    @Volatile
    var databaseClosed: Boolean = false
        private set

    /** The backups on this device, newest first. */
    fun listBackups(): List<BackupFile> =
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".db") } ?: emptyArray())
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            .map { BackupFile(it) }

    /** Copies the database into a new backup named by the time; blocking, run it off the main thread. */
    fun createManualBackup(): BackupFile {
        val db = database.openHelper.writableDatabase
        db.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        var target = File(dir, "backup-$stamp.db")
        var n = 2
        while (target.exists()) target = File(dir, "backup-$stamp-${n++}.db")
        dbFile.copyTo(target)
        return BackupFile(target)
    }

    /** Writes the backup [file] to [uri]. */
    fun exportDatabase(uri: Uri, file: File) {
        val out = context.contentResolver.openOutputStream(uri) ?: throw IOException("Can't open the chosen file")
        out.use { o -> file.inputStream().use { it.copyTo(o) } }
    }

    /**
     * Replaces the database with the SQLite file at [uri]. The file is read and checked before
     * the database is closed, so a wrong file leaves the database untouched.
     */
    fun importDatabase(uri: Uri) {
        val temp = File(context.cacheDir, "restore.db")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open the chosen file")
        input.use { i -> temp.outputStream().use { i.copyTo(it) } }
        val header = ByteArray(16)
        val read = temp.inputStream().use { it.read(header) }
        if (read < 16 || String(header, 0, 15, Charsets.US_ASCII) != "SQLite format 3") {
            temp.delete()
            throw IOException("Not a backup file")
        }
        database.close()
        databaseClosed = true
        File(dbFile.path + "-wal").delete()
        File(dbFile.path + "-shm").delete()
        temp.copyTo(dbFile, overwrite = true)
        temp.delete()
    }

    /** Removes [backup] from this device. */
    fun deleteBackup(backup: BackupFile) {
        backup.file.delete()
    }

    /** Starts the app afresh and ends this process, so every part reopens the database. */
    fun restartApp() {
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(it)
        }
        Process.killProcess(Process.myPid())
    }
}
