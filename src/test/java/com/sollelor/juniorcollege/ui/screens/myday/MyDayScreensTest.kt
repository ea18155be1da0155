/*
 * Tests two drawer screens, My day and Daily summary, by running the app's real navigation root
 * signed in as a staff user. seedTeachers stores two logins, two staff records, one class and
 * three timetable periods for today. From these, My day lists only the linked teacher's periods
 * and records a check-in against the staff record. The summary test seeds attendance and fee
 * payments directly and checks which classes are unmarked, who is absent, and today's fee total.
 * open and waitFor are shared by all three tests and give each screen up to 5 seconds to appear.
 */
package com.sollelor.juniorcollege.ui.screens.myday

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.UserEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.TimetableLive
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyDayScreensTest {
    private val rule = createComposeRule()
    /**
     * The outer rule is set up before the compose rule starts its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * An ISO date string, the same form the attendance and fee rows below store.
     */
    private val today = LocalDate.now().toString()

    /**
     * Signs in with the given id and the STAFF role, waits for the menu button, then opens the
     * drawer item named by label.
     */
    private fun open(userId: Long, name: String, label: String) {
        runBlocking { app.sessionManager.login(userId, name, "STAFF", null) }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    /**
     * Matches by substring, so a prefix such as "Checked in at" finds a line that ends with a
     * time.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun seedTeachers() = runBlocking {
        // User 5, asha, must resolve to staff 1 (login Asha, name Asha Rao). User 6, guest,
        // matches no staff row.
        app.database.userDao().upsert(UserEntity(id = 5, username = "asha", fullName = "Asha Rao"))
        app.database.userDao().upsert(UserEntity(id = 6, username = "guest", fullName = "Guest User"))
        app.database.staffDao().upsert(StaffEntity(id = 1, staffName = "Asha Rao", login = "Asha"))
        app.database.staffDao().upsert(StaffEntity(id = 2, staffName = "Ravi Kumar", login = "ravi"))
        app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
        // TimetableLive.today() gives the day value the timetable uses for the current day, so
        // these periods show today.
        val day = TimetableLive.today()
        // teacherIds is a string of staff ids. Staff 1 teaches periods 3 and 1 here, and staff 2
        // teaches period 2.
        app.database.timetableDao().upsertEntry(TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = day, period = 3, subject = "Physics", teacherIds = "1"))
        app.database.timetableDao().upsertEntry(TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = day, period = 1, subject = "English", teacherIds = "1"))
        app.database.timetableDao().upsertEntry(TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = day, period = 2, subject = "Maths", teacherIds = "2"))
    }

    @Test fun aTeacherChecksInAndSeesTodaysPeriods() {
        seedTeachers()
        open(5, "Asha Rao", "My day")
        // Two periods, because Maths at period 2 belongs to staff 2.
        waitFor("Today's periods (2)")
        waitFor("XI · English")
        waitFor("XI · Physics")
        rule.onNodeWithText("Check in").performClick()
        waitFor("Asha Rao: present today · Checked in at")
        // The mark is stored under staff id 1, not user id 5, for today's date.
        val mark = runBlocking { app.staffAttendanceRepository.find(1, today) }!!
        assertEquals(StaffAttendanceStatus.PRESENT to "CHECKIN", mark.status to mark.source)
        // After checking in, the Check in button is gone.
        assertEquals(listOf<Any>(), rule.onAllNodes(hasText("Check in")).fetchSemanticsNodes())
    }

    @Test fun aLoginWithoutAStaffRecordIsTold() {
        seedTeachers()
        open(6, "Guest User", "My day")
        waitFor("Your login isn't linked to your staff record yet")
        // Without a staff link, no check-in is offered.
        assertEquals(0, rule.onAllNodes(hasText("Check in")).fetchSemanticsNodes().size)
    }

    @Test fun dailySummaryShowsUnmarkedClassesAbsenteesAndFees() {
        runBlocking {
            app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
            app.database.masterDao().upsertClass(ClassEntity(id = 2, name = "XII"))
            val a = app.studentRepository.addStudent(StudentEntity(admissionNo = "1", studentName = "Anil", classId = 1))
            val b = app.studentRepository.addStudent(StudentEntity(admissionNo = "2", studentName = "Bina", classId = 1))
            // Chetan in XII gets no attendance row, which makes XII the unmarked class.
            app.studentRepository.addStudent(StudentEntity(admissionNo = "3", studentName = "Chetan", classId = 2))
            app.database.attendanceDao().saveAll(listOf(
                AttendanceEntity(studentId = a, date = today, status = AttendanceStatus.PRESENT),
                AttendanceEntity(studentId = b, date = today, status = AttendanceStatus.ABSENT),
            ))
            app.feeRepository.addPayment(a, "101", today, 1500.0, "")
            app.feeRepository.addPayment(b, "102", today, 500.0, "")
            // This receipt is dated 2020-01-01, not today, so it stays out of the total.
            app.feeRepository.addPayment(b, "90", "2020-01-01", 900.0, "")
        }
        open(9, "Office Admin", "Daily summary")
        // XI has Anil present and Bina absent.
        waitFor("XI: 1 present, 1 absent")
        rule.onNodeWithText("Not marked yet: XII").assertExists()
        rule.onNodeWithText("Absent (1)").assertExists()
        rule.onNodeWithText("Bina (XI)").assertExists()
        // Only today's receipts count: 1500 + 500 = 2000 in 2 receipts.
        waitFor("Fees collected: ₹2000.00 in 2 receipt(s)")
    }
}
