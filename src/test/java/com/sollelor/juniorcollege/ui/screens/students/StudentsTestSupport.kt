package com.sollelor.juniorcollege.ui.screens.students

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import java.io.File
import java.time.Duration
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** The compose rule the student screen tests use (an activity, for screenshots). */
typealias Rule = AndroidComposeTestRule<out TestRule, ComponentActivity>

/** Two classes and three students (a boy and a girl in XI, a passed-out boy in XII); returns their ids. */
fun seedStudents(app: SollelorApp, role: String = "ADMIN"): List<Long> = runBlocking {
    app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
    app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
    app.sessionManager.login(7, "Asha Rao", role, null)
    listOf(
        StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Ravi Kumar", classId = 1, mobileNo1 = "9876543210"),
        StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Sita Devi", classId = 1, gender = Gender.FEMALE),
        StudentEntity(admissionNo = "A0", studentName = "Old Boy", classId = 2, status = StudentStatus.PASSED_OUT),
    ).map { app.studentRepository.addStudent(it) }
}

/** Shows the app, signed in, and waits for the dashboard; returns the nav controller. */
fun Rule.startApp(app: SollelorApp): NavHostController {
    lateinit var nav: NavHostController
    setContent { nav = rememberNavController(); SollelorAppRoot(app, navController = nav) }
    waitFor(hasContentDescription("Open menu"))
    return nav
}

/** Opens the drawer line labelled [label]. */
fun Rule.openFromDrawer(label: String) {
    onNodeWithContentDescription("Open menu").performClick()
    onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
}

/** Waits until a node matches [m], moving the main looper's clock on (for debounces and delays). */
fun Rule.waitFor(m: SemanticsMatcher, ms: Long = 15_000) =
    waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    }

/** Waits until no node matches [m]. */
fun Rule.waitGone(m: SemanticsMatcher, ms: Long = 15_000) =
    waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        onAllNodes(m).fetchSemanticsNodes().isEmpty()
    }

/** Writes the screen to target/[name].png (for a look; tests with @GraphicsMode(NATIVE)). */
fun Rule.screenshot(name: String) {
    waitForIdle()
    runOnUiThread {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
