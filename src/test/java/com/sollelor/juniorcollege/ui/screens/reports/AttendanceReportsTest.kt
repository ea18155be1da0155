/*
 * Robolectric Compose tests for the attendance and office report screens reached from the Reports
 * drawer entry or by route. Each test writes students, attendance, holidays, contact logs or
 * enquiries through the app's repositories and DAOs. It then opens the app and waits for a summary
 * line before asserting rows and counts. Shared files are read back through the app's content
 * resolver, and started intents through Robolectric's shadow of the application.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.OfficeLogic
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttendanceReportsTest {
    private val rule = createComposeRule()
    /**
     * The rule chain makes RegisterComponentActivity wrap the compose rule, so its setup runs
     * first and its teardown last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * Fixed once per test instance, so seedMarks and the follow-up test use the same day even if
     * the clock passes midnight during the test.
     */
    private val today = LocalDate.now().toString()

    /**
     * Creates the class and two students, then saves Asha present and Binu absent for every given
     * day, tagged with class 1 and stream 1. It defaults to today alone. It returns the two
     * student ids in the order added, so ids[0] is Asha.
     */
    private fun seedMarks(vararg days: String = arrayOf(today)): List<Long> {
        seedClass(app)
        val ids = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        runBlocking {
            app.attendanceRepository.saveAll(days.flatMap { day -> listOf(
                AttendanceEntity(studentId = ids[0], date = day, status = AttendanceStatus.PRESENT, classId = 1, streamId = 1),
                AttendanceEntity(studentId = ids[1], date = day, status = AttendanceStatus.ABSENT, classId = 1, streamId = 1),
            ) })
        }
        return ids
    }

    @Test fun dailyReportOpensTheDayListOfAbsentees() {
        // Yesterday too: one of the two is not a Sunday, so the session % has a day to count.
        seedMarks(today, LocalDate.now().minusDays(1).toString())
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Daily, monthly, defaulters", substring = true).performClick()
        rule.onNodeWithText("Daily Attendance Report").performScrollTo().performClick()
        rule.waitShown("XI Science")
        rule.onNodeWithText("Session to date: 50%").assertExists()
        // Tapping the absent count is expected to open the day's list of absentees, which should
        // hold Binu alone.
        rule.onNodeWithText("Absent 1").performClick()
        rule.waitShown("1 student(s) Absent on", substring = true)
        rule.onNodeWithText("Binu").assertExists()
        // An exact-text match: Asha, who was present, must not appear in the absentee list.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Asha")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun monthlyReportSharesCsv() {
        val day1 = LocalDate.now().withDayOfMonth(1)
        // A single day, the first date leaveDates returns for the month's first week, keeps the
        // month's total at one record per student.
        seedMarks(OfficeLogic.leaveDates(day1.toString(), day1.plusDays(6).toString(), emptySet()).first())
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Daily, monthly, defaulters", substring = true).performClick()
        rule.onNodeWithText("Monthly Attendance Report").performScrollTo().performClick()
        // One day with Asha present and Binu absent gives 1 present out of 2 student-days, which
        // is 50%.
        rule.waitShown("All students: 1 / 2 days (50%)")
        rule.onNodeWithText("1  Asha").assertExists()
        rule.onNodeWithContentDescription("Share CSV").performClick()
        // The share sheet's wrapped intent carries the CSV as a content URI in EXTRA_STREAM.
        val csv = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = csv.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        val text = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // The whole CSV is passed as the assert message, so a failure prints what was shared.
        // Binu's row must read roll 2, name, class XI, stream Science, then the counts 0,1,0.
        assertTrue(text, text.contains("2,Binu,XI,Science,0,1,0"))
    }

    @Test fun monthlyReportLeavesSundaysAndHolidaysOutOfThePercent() {
        seedClass(app)
        val id = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"))[0]
        // Days 1 to 7 of this month. Any seven consecutive days hold exactly one Sunday, so the
        // first call below always finds it.
        val week = (0L..6L).map { LocalDate.now().withDayOfMonth(1).plusDays(it) }
        val sunday = week.first { it.dayOfWeek == java.time.DayOfWeek.SUNDAY }
        // Dropping the Sunday leaves six days. The first three are destructured, and the third
        // becomes the holiday.
        val (weekday1, weekday2, holiday) = week.filter { it != sunday }
        runBlocking {
            app.database.calendarDao().upsertHoliday(com.sollelor.juniorcollege.data.local.entity.HolidayEntity(date = holiday.toString(), note = "Festival"))
            // Two presents on school days and two absences, one on the Sunday and one on the
            // holiday.
            app.attendanceRepository.saveAll(listOf(weekday1 to AttendanceStatus.PRESENT, weekday2 to AttendanceStatus.PRESENT, sunday to AttendanceStatus.ABSENT, holiday to AttendanceStatus.ABSENT)
                .map { (day, status) -> AttendanceEntity(studentId = id, date = day.toString(), status = status, classId = 1, streamId = 1) })
        }
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Daily, monthly, defaulters", substring = true).performClick()
        rule.onNodeWithText("Monthly Attendance Report").performScrollTo().performClick()
        // 2 / 2 at 100% holds only if both absences are left out of the count; counting either one
        // would give 2 / 3 or 2 / 4.
        rule.waitShown("All students: 2 / 2 days (100%)")
    }

    /**
     * Chitra is the only student with a present mark today.
     */
    @Test fun consecutiveAbsenteesMessageTheParent() {
        seedClass(app)
        val ids = addStudents(app,
            StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha"),
            StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu", mobileNo1 = "9876543210"),
            StudentEntity(admissionNo = "A3", rollNo = "3", studentName = "Chitra", mobileNo1 = "9876500000"))
        runBlocking {
            // Dates from today back 3 days. Asha is absent on all four. Binu is absent on the
            // latest three and present 3 days ago. Chitra is present today, which breaks her run.
            // Only Asha and Binu should be listed.
            app.attendanceRepository.saveAll((0L..3L).flatMap { d ->
                val date = LocalDate.now().minusDays(d).toString()
                listOf(
                    AttendanceEntity(studentId = ids[0], date = date, status = AttendanceStatus.ABSENT),
                    AttendanceEntity(studentId = ids[1], date = date, status = if (d == 3L) AttendanceStatus.PRESENT else AttendanceStatus.ABSENT),
                    AttendanceEntity(studentId = ids[2], date = date, status = if (d == 0L) AttendanceStatus.PRESENT else AttendanceStatus.ABSENT),
                )
            })
        }
        rule.openApp(app, route = "consecutive_absentees")
        rule.waitShown("2 student(s) absent 3+ school days running")
        rule.onNodeWithText("Asha · Roll 1").assertExists()
        rule.onNodeWithText("Binu · Roll 2").assertExists()
        // Asha's parents have no number: nothing opens.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Message"))[0].performClick()
        // The toast is read through Robolectric's ShadowToast. Asha has no mobile number, so the
        // message action is expected to show a toast instead of starting anything.
        assertEquals("No valid contact number", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The second Message button belongs to Binu, the second row.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Message"))[1].performClick()
        val sent = shadowOf(app).nextStartedActivity
        // The intent's string form is the failure message. Binu's number must appear in the
        // intent's data URI.
        assertTrue(sent.toString(), (sent.dataString ?: "").contains("9876543210"))
    }

    @Test fun reportsScreenCountsStudentsByGender() {
        seedClass(app)
        // Two girls and one student left at the default gender. Only Asha is a hosteller.
        addStudents(app, StudentEntity(admissionNo = "A1", studentName = "Asha", gender = com.sollelor.juniorcollege.data.local.entity.Gender.FEMALE, isHosteller = true),
            StudentEntity(admissionNo = "A2", studentName = "Binu"), StudentEntity(admissionNo = "A3", studentName = "Chitra", gender = com.sollelor.juniorcollege.data.local.entity.Gender.FEMALE))
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Student list export (CSV / PDF) and statistics").performClick()
        rule.waitShown("3 of 3 active students")
        rule.onNodeWithText("Boys and girls by class").performScrollTo().assertExists()
        // hasText matches whole text by default, so this counts nodes whose text is exactly XI,
        // and there must be two of them.
        assertEquals(2, rule.onAllNodes(androidx.compose.ui.test.hasText("XI")).fetchSemanticsNodes().size)
        rule.onNodeWithText("Hostel by batch").performScrollTo().assertExists()
    }

    /** The text of the file the last share sheet carried. */
    private fun sharedText(): String {
        // Reading nextStartedActivity takes that intent off Robolectric's list, so each call reads
        // the next share after the last one read.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.bufferedReader().readText()
    }

    /** A second class, XII (id 2), with Chitra in it. */
    private fun addXii() = runBlocking {
        // The XII class row is written before the student who points to it through classId 2.
        app.database.masterDao().upsertClass(com.sollelor.juniorcollege.data.local.entity.ClassEntity(id = 2, name = "XII"))
        // Chitra also has roll 1, the same roll as Binu in the missing-details test. That test
        // expects her to stay out of XI's duplicate-roll count because she is in another class.
        app.studentRepository.addStudent(StudentEntity(admissionNo = "A3", rollNo = "1", studentName = "Chitra", classId = 2, className = "XII"))
    }

    @Test fun genderTableRowOpensTheStudentTableOfItsClass() {
        seedClass(app)
        // Asha is given roll 2 and Binu roll 1, the reverse of the order they are added, so the
        // CSV below shows whether rows follow roll number.
        addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "2", studentName = "Asha", gender = com.sollelor.juniorcollege.data.local.entity.Gender.FEMALE),
            StudentEntity(admissionNo = "A2", rollNo = "1", studentName = "Binu"))
        addXii()
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Student list export (CSV / PDF) and statistics").performClick()
        rule.waitShown("3 of 3 active students")
        // The XI row reads 1 boy, 1 girl, 0 other, 2 in all: its total opens XI's students.
        rule.onAllNodes(androidx.compose.ui.test.hasText("2") and androidx.compose.ui.test.hasClickAction())[0]
            .performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        // Two students means only XI's students are listed; XII's Chitra is left out, which is
        // checked below.
        rule.waitShown("2 student(s)")
        rule.onNodeWithText("Female").assertExists()
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Chitra")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Export CSV").performClick()
        // Every field is quoted, the header comes first, and rows run by roll number (Binu 1, then
        // Asha 2). A missing mobile number is an empty quoted field, and no newline follows the
        // last row.
        assertEquals("\"Roll\",\"Name\",\"Admission no\",\"Class\",\"Mobile\",\"Gender\"\n\"1\",\"Binu\",\"A2\",\"XI\",\"\",\"Male\"\n\"2\",\"Asha\",\"A1\",\"XI\",\"\",\"Female\"", sharedText())
    }

    @Test fun followUpsListsWhatIsDueAndTicksItOff() {
        seedClass(app)
        val ids = addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha", mobileNo1 = "9876543210"), StudentEntity(admissionNo = "A2", rollNo = "2", studentName = "Binu"))
        val yesterday = LocalDate.now().minusDays(1).toString()
        runBlocking {
            // Asha's follow-up was due yesterday, so it is overdue and counts as due. Binu's falls
            // tomorrow, so it does not.
            app.contactLogRepository.save(com.sollelor.juniorcollege.data.local.entity.ContactLogEntity(uid = "asha", studentId = ids[0], reason = "Fees", followUpDate = yesterday))
            app.contactLogRepository.save(com.sollelor.juniorcollege.data.local.entity.ContactLogEntity(uid = "binu", studentId = ids[1], followUpDate = LocalDate.now().plusDays(1).toString()))
            // An enquiry due today counts as due, giving 2 in all with Asha.
            app.enquiryRepository.save(com.sollelor.juniorcollege.data.local.entity.EnquiryEntity(studentName = "Devi", mobile = "9123456780", followUpDate = today))
            // Enrolled already: no follow-up is due, whatever the day says.
            app.enquiryRepository.save(com.sollelor.juniorcollege.data.local.entity.EnquiryEntity(studentName = "Esha", status = "ENROLLED", followUpDate = yesterday))
        }
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Daily, monthly, defaulters", substring = true).performClick()
        rule.onNodeWithText("Parent Follow-ups").performScrollTo().performClick()
        rule.waitShown("2 follow-up(s) due")
        rule.onNodeWithText("Asha · Roll 1").assertExists()
        rule.onNodeWithText("Devi · enquiry").assertExists()
        // Neither Binu's future follow-up nor Esha's enrolled enquiry may appear in any text.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Binu", substring = true) or androidx.compose.ui.test.hasText("Esha", substring = true)).fetchSemanticsNodes().isEmpty())
        // The first WhatsApp button is Asha's, so the started intent must carry her number.
        rule.onAllNodes(androidx.compose.ui.test.hasText("WhatsApp"))[0].performClick()
        assertTrue((shadowOf(app).nextStartedActivity.dataString ?: "").contains("9876543210"))
        // After each Done the list loses a row, so index 0 reaches the next remaining row each
        // time.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Done"))[0].performClick()
        rule.waitShown("1 follow-up(s) due")
        rule.onAllNodes(androidx.compose.ui.test.hasText("Done"))[0].performClick()
        rule.waitShown("0 follow-up(s) due")
        runBlocking {
            // observeAll().first() takes the flow's current list. Done on a contact log sets its
            // followUpDone flag.
            assertTrue(app.database.contactLogDao().observeAll().first().first { it.uid == "asha" }.followUpDone)
            // Done on an enquiry blanks its follow-up date instead of setting a flag.
            assertEquals("", app.enquiryRepository.observeAll().first().first { it.studentName == "Devi" }.followUpDate)
        }
    }

    @Test fun missingDetailsGroupsIssuesByClassAndSharesTheList() {
        seedClass(app)
        // Asha and Binu share roll 1 in XI, and only Asha has a mobile number.
        addStudents(app, StudentEntity(admissionNo = "A1", rollNo = "1", studentName = "Asha", mobileNo1 = "9876543210"), StudentEntity(admissionNo = "A2", rollNo = "1", studentName = "Binu"))
        addXii()
        rule.openApp(app, drawer = "Reports")
        rule.onNodeWithText("Missing details, photos", substring = true).performClick()
        rule.onNodeWithText("Missing Details").performScrollTo().performClick()
        // All three students, Chitra included, are expected to lack something. Without a class
        // filter, two of them have no mobile number: Binu and Chitra.
        rule.waitShown("3 of 3 students have something missing")
        rule.onNodeWithText("No mobile number (2)").assertExists()
        rule.onNodeWithText("Class").performClick()
        // Picking XI in the class filter drops Chitra, which leaves 2 students and 1 without a
        // mobile number.
        rule.onNodeWithText("XI").performClick()
        rule.waitShown("2 of 2 students have something missing")
        rule.onNodeWithText("No mobile number (1)").assertExists()
        // Two students share roll 1 in XI Science.
        rule.onNodeWithText("Duplicate roll no in a class + stream (1)").assertExists()
        // This clicks the first clickable node beside the duplicate-roll heading, which is
        // expected to expand the names behind that count.
        rule.onAllNodes(androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.hasAnySibling(androidx.compose.ui.test.hasText("Duplicate roll no in a class + stream (1)")))[0].performScrollTo().performClick()
        rule.waitShown("• Roll 1 → Binu (Adm A2)")
        rule.onNodeWithContentDescription("Excel list of students with issues").performClick()
        val csv = sharedText()
        // The export follows the XI filter: Binu's row lists the missing photo and mobile number,
        // and Chitra must not appear anywhere in it.
        assertTrue(csv, csv.contains("\"1\",\"Binu\",\"A2\",\"XI Science\",\"photo; mobile number;") && !csv.contains("Chitra"))
    }
}
