/*
 * Backups of the app's database file: a backup holds the rows saved so far, shows in the list, can
 * be written out, and can be deleted; a file that is not a database is refused on restore.
 */
package com.sollelor.juniorcollege.data.repository

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives BackupRepository from the app instance Robolectric builds. One test saves a student,
 * makes a manual backup and opens the backup file as a separate read-only SQLite database to read
 * the student's name. It then exports the backup to a file and deletes it. The other test offers a
 * plain text file to importDatabase and expects an IOException, with the app's database left open.
 */
@RunWith(RobolectricTestRunner::class)
class BackupRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val backups = app.backupRepository

    @After fun close() = app.database.close()

    @Test
    fun createListExportAndDelete() {
        runBlocking { app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Asha")) }

        val made = backups.createManualBackup()
        assertEquals(listOf(made), backups.listBackups())
        // Opened with the platform SQLite API rather than Room, so the check reads the backup file
        // itself and not the app's open database.
        val copy = SQLiteDatabase.openDatabase(made.file.path, null, SQLiteDatabase.OPEN_READONLY)
        // Reads column 0 of each row until the cursor runs out; use closes the cursor afterwards.
        val names = copy.rawQuery("SELECT studentName FROM students", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        copy.close()
        assertEquals(listOf("Asha"), names)

        val out = File(app.cacheDir, "exported.db")
        backups.exportDatabase(Uri.fromFile(out), made.file)
        // Equal lengths show that the export copied the whole backup file.
        assertEquals(made.file.length(), out.length())

        backups.deleteBackup(made)
        // The list is empty after deleteBackup, so the made backup was the only one.
        assertEquals(emptyList<BackupFile>(), backups.listBackups())
    }

    @Test
    fun restoreRefusesAFileThatIsNotADatabase() {
        val junk = File(app.cacheDir, "notes.txt").apply { writeText("AdmissionNo,Name\n1,Asha\n") }
        assertThrows(IOException::class.java) { backups.importDatabase(Uri.fromFile(junk)) }
        // The refused import leaves databaseClosed false, so the app's database was not shut for
        // the failed restore.
        assertFalse(backups.databaseClosed)
    }
}
