/*
 * Drives the timetable screen from the app root under Robolectric and checks both its messages and
 * the rows stored through `timetableDao`. `seed` builds one class with the Science stream,
 * sections A and B, three students, three staff, one Monday P1 Physics entry for Asha in section
 * B, and an admin sign-in. Each test calls `seed` and then `openTimetable` before touching the
 * screen. Together the tests cover teacher clash checks when editing a cell, bell times, working
 * days, breaks, the plan-and-generate flow, covering an absent teacher, and per-teacher workload
 * counts.
 */
package com.sollelor.juniorcollege.ui.screens.timetable

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.SectionEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.util.TimetableClock
import com.sollelor.juniorcollege.util.TimetableLive
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimetableScreenTest {
    /**
     * A plain compose rule is enough here, because no screenshots are taken in these tests.
     */
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * A getter, so every use reads the DAO from the current database.
     */
    private val dao get() = app.database.timetableDao()

    /** XI Science A (2 students) and B (1); Asha, Ravi and Meena teach; Asha has B on Monday P1. */
    private fun seed() = runBlocking {
        app.database.masterDao().upsertClass(ClassEntity(id = 1, name = "XI"))
        // The stream is inserted by raw SQL so that students and entries can use stream id 1.
        app.database.openHelper.writableDatabase.execSQL("INSERT INTO streams (id, name, courseId) VALUES (1, 'Science', 0)")
        app.database.masterDao().upsertSection(SectionEntity(id = 1, name = "A"))
        app.database.masterDao().upsertSection(SectionEntity(id = 2, name = "B"))
        // Two students go into section A and one into section B, giving the "XI Science A (2)"
        // header that `openTimetable` waits for.
        listOf("A1" to 1L, "A2" to 1L, "B1" to 2L).forEach { (no, sec) ->
            app.studentRepository.addStudent(StudentEntity(admissionNo = no, studentName = no, classId = 1, streamId = 1, sectionId = sec))
        }
        // Staff ids follow list position: Asha 1, Ravi 2, Meena 3. The `teacherIds` strings and
        // the substitution ids below refer to these.
        listOf("Asha Rao", "Ravi Kumar", "Meena Das").forEachIndexed { i, n -> app.database.staffDao().upsert(StaffEntity(id = i + 1L, staffName = n)) }
        // Day 1 period 1 is shown as "Mon P1" in the clash message.
        dao.upsertEntry(TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 2, day = 1, period = 1, subject = "Physics", teacherIds = "1"))
        app.sessionManager.login(9, "Office Admin", "ADMIN", null)
    }

    private fun openTimetable() {
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController()) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Timetable").performScrollTo().performClick()
        // The section header with its student count shows that the grid has loaded.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("XI Science A (2)")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun editACellRefusesATeacherWhoIsBusyElsewhere() {
        seed()
        openTimetable()
        // The first P1 cell is section A's Monday period 1. Asha is already busy at that time in
        // section B.
        rule.onAllNodesWithText("P1")[0].performClick()
        rule.onNode(hasText("Subject") and hasSetTextAction()).performTextInput("Maths")
        rule.onNodeWithText("No teacher").performClick()
        rule.onNodeWithText("Asha Rao").performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("Clash: Asha Rao already takes XI Science B (Physics) on Mon P1")

        // The teacher menu now shows Asha. Swapping her for Meena, who is free, lets the save go
        // through.
        rule.onNodeWithText("Asha Rao").performClick()
        rule.onNodeWithText("Meena Das").performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("Maths · Meena Das")
        val cell = runBlocking { dao.findEntry(1, 1, 1, 1, 1) }!!
        // The saved cell keeps the typed subject and only Meena's staff id, 3.
        assertEquals("Maths" to listOf(3L), cell.subject to cell.teachers())
    }

    @Test fun bellsAndPlanGenerateASavedWeek() {
        seed()
        openTimetable()
        rule.onNodeWithText("Bells").performClick()
        rule.onNode(hasText("P1 start") and hasSetTextAction()).performTextInput("09:00")
        // "8:00" is not in HH:mm form, so the save must be refused with a message that names
        // period 1.
        rule.onNode(hasText("P1 end") and hasSetTextAction()).performTextInput("8:00")
        rule.onNodeWithText("Save").performClick()
        waitFor("Period 1: enter start and end as HH:mm")
        rule.onNode(hasText("P1 end") and hasSetTextAction()).performTextReplacement("09:45")
        rule.onNodeWithText("Save").performClick()
        waitFor("P1 09:00–09:45")
        // The saved bells setting is read back through `TimetableClock.parseBells`, and the
        // default set must map period 1 to the corrected times.
        assertEquals(mapOf(1 to ("09:00" to "09:45")), TimetableClock.parseBells(runBlocking { app.timetableRepository.observeSetting("timetable:bells").first() })[TimetableClock.DEFAULT_KEY]!!.times)

        // Days & breaks: a week needs a working day.
        rule.onNodeWithText("Days & breaks").performClick()
        (1..6).forEach { rule.onNodeWithText(java.time.DayOfWeek.of(it).name.lowercase().replaceFirstChar(Char::uppercase)).performClick() }
        rule.onNodeWithText("Save").performClick()
        waitFor("Pick at least one working day")
        (1..5).forEach { rule.onNodeWithText(java.time.DayOfWeek.of(it).name.lowercase().replaceFirstChar(Char::uppercase)).performClick() }
        rule.onNode(hasText("Periods a day") and hasSetTextAction()).performTextReplacement("6")
        // "3:Lunch" puts a break named Lunch after period 3, which the grid then shows as "— Lunch
        // —".
        rule.onNode(hasText("Breaks after periods", substring = true) and hasSetTextAction()).performTextInput("3:Lunch")
        rule.onNodeWithText("Save").performClick()
        waitFor("Days & breaks saved")
        rule.onAllNodesWithText("— Lunch —").onFirst().assertExists()
        // Saving six periods a day stores six period rows.
        assertEquals(6, runBlocking { dao.countPeriods() })

        rule.onNodeWithText("Plan & generate").performClick()
        rule.onNodeWithText("Generate").performClick()
        // Generating with an empty plan is refused before any subject is added.
        waitFor("Add at least one subject with periods a week")
        rule.onNodeWithText("Add subject").performClick()
        rule.onNode(hasText("Subject 1") and hasSetTextAction()).performTextInput("English")
        rule.onNode(hasText("A week") and hasSetTextAction()).performTextReplacement("3")
        rule.onNodeWithText("Generate").performClick()
        waitFor("Preview: 3 period(s) placed")
        rule.onNodeWithText("Save timetable").performClick()
        // The save is asynchronous, so this polls until section A holds three English entries, one
        // for each period a week in the plan.
        rule.waitUntil(5_000) { runBlocking { dao.observeEntries().first() }.count { it.sectionId == 1L && it.subject == "English" } == 3 }
        assertEquals(listOf("English"), runBlocking { dao.observePlans().first() }.map { it.subject })
    }

    @Test fun coverGivesAnAbsentTeachersPeriodToAFreeOne() {
        seed()
        val today = LocalDate.now().toString()
        runBlocking {
            // The entry is put on today's timetable day for Ravi Kumar (staff 2), and he is marked
            // absent for today's date, so the cover list shows this period.
            dao.upsertEntry(TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = TimetableLive.today(), period = 2, subject = "Chemistry", teacherIds = "2"))
            app.staffAttendanceRepository.saveAttendance(listOf(StaffAttendanceEntity(staffId = 2, date = today, status = StaffAttendanceStatus.ABSENT)))
        }
        openTimetable()
        rule.onNodeWithText("Cover").performClick()
        waitFor("P2 · XI Science A · Chemistry")
        rule.onNodeWithText("Ravi Kumar is absent").assertExists()
        rule.onNodeWithText("Assign").performClick()
        // Assigning before a substitute is chosen must be refused.
        waitFor("Pick a substitute first")
        rule.onNodeWithText("Substitute for P2").performClick()
        rule.onNodeWithText("Meena Das").performClick()
        rule.onNodeWithText("Assign").performClick()
        waitFor("Covered by Meena Das")
        val sub = runBlocking { dao.observeSubstitutions().first() }.single()
        // The stored substitution records today's date, Ravi (2) as the original teacher and Meena
        // (3) as the substitute.
        assertEquals(listOf(today, "2", "3"), listOf(sub.date, sub.originalStaffId.toString(), sub.substituteStaffId.toString()))
    }

    @Test fun teacherWorkloadCountsPeriodsPerTeacher() {
        seed()
        // A second entry for Asha on day 2 gives her one Monday period and one Tuesday period, two
        // in the week.
        runBlocking { dao.upsertEntry(TimetableEntryEntity(classId = 1, streamId = 1, sectionId = 1, day = 2, period = 4, subject = "Physics", teacherIds = "1")) }
        openTimetable()
        rule.onNodeWithText("Teacher workload").performClick()
        waitFor("2 period(s) a week")
        rule.onNodeWithText("Mon 1  ·  Tue 1").assertExists()
        // Ravi and Meena have no entries, so the empty message shows twice.
        assertEquals(2, rule.onAllNodesWithText("No periods in the timetable").fetchSemanticsNodes().size)
    }
}
