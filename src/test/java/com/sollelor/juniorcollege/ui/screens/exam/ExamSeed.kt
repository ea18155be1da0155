package com.sollelor.juniorcollege.ui.screens.exam

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import kotlinx.coroutines.runBlocking

/** Ids of the rows [seedExams] puts in the database. */
data class ExamSeed(val examId: Long, val physicsId: Long, val englishId: Long, val students: List<Long>)

/**
 * Two classes, the Science stream, Physics and English, two active First Year Science students
 * (roll 1 Asha, roll 2 Bina) taking both, one exam "Term Exam 1" out of 100; signs in an admin.
 */
fun seedExams(app: SollelorApp): ExamSeed = runBlocking {
    val master = app.database.masterDao()
    master.upsertClass(ClassEntity(id = 1, name = "First Year"))
    master.upsertClass(ClassEntity(id = 2, name = "Second Year"))
    app.database.openHelper.writableDatabase.execSQL("INSERT INTO streams (id, name, courseId) VALUES (1, 'Science', 0)")
    app.examModuleRepository.addSubject("English", "ALL", "COMPULSORY", 1)
    app.examModuleRepository.addSubject("Physics", "SCIENCE", "ELECTIVE", 2)
    val subjects = app.examModuleRepository.getSubjects()
    val english = subjects.first { it.name == "English" }.id
    val physics = subjects.first { it.name == "Physics" }.id
    val students = listOf("1" to "Asha", "2" to "Bina").map { (roll, name) ->
        app.studentRepository.addStudent(
            StudentEntity(admissionNo = "A$roll", rollNo = roll, studentName = name, classId = 1, streamId = 1,
                whatsappNo = "98765432$roll$roll"),
        ).also { app.examModuleRepository.setStudentSubjects(it, listOf(english, physics)) }
    }
    val exam = app.examModuleRepository.createExam("Term Exam 1", "2026-07-10", 100.0, null, null, null, 33.0, 0.0)
    app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
    ExamSeed(exam, physics, english, students)
}

/**
 * The next intent the app started (from the application or from the test's activity), waiting up
 * to 2 minutes for it (PDF pages are drawn and compressed slowly here); a chooser is opened to the intent it wraps.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun androidx.compose.ui.test.junit4.ComposeContentTestRule.nextShared(app: SollelorApp): android.content.Intent {
    val activity = (this as androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, androidx.activity.ComponentActivity>).activity
    var found: android.content.Intent? = null
    try {
        waitUntil(120_000) {
            // Work done off the main thread comes back through the paused main looper: run it.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            found = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
                ?: org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
            found != null
        }
    } catch (e: Throwable) {
        println("DEBUG-TREE " + onRoot().printToString())
        throw e
    }
    val i = found!!
    return if (i.action == android.content.Intent.ACTION_CHOOSER) i.getParcelableExtra(android.content.Intent.EXTRA_INTENT)!! else i
}
