/*
 * Tests the Notices and Events screens and the Holidays view reached from Events, signed in as an
 * admin in the app's real navigation root. Each test seeds rows through the DAOs or repositories,
 * opens its screen from the drawer, and drives forms with their validation messages. It then reads
 * the repositories' streams to check what was saved. pickDay works the Material date picker by its
 * day labels, so only days in the month the picker first shows can be chosen. The events test then
 * moves on to holidays in the same session.
 */
package com.sollelor.juniorcollege.ui.screens.notices

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot
import com.sollelor.juniorcollege.data.local.entity.EventEntity
import com.sollelor.juniorcollege.data.local.entity.HolidayEntity
import com.sollelor.juniorcollege.data.local.entity.NoticeEntity
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarScreensTest {
    private val rule = createComposeRule()
    /**
     * The outer rule is set up before the compose rule starts its activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private lateinit var nav: NavHostController

    /**
     * Signs in as admin id 9, captures the nav controller, and opens the drawer item named by
     * label.
     */
    private fun open(label: String) {
        runBlocking { app.sessionManager.login(9, "Office Admin", "ADMIN", null) }
        rule.setContent { SollelorAppRoot(app, navController = rememberNavController().also { nav = it }) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    /**
     * Matches by substring and waits up to 5 seconds for the text to appear.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The label is a separate child in the unmerged tree, so the clickable parent is found through
     * hasAnyDescendant.
     */
    private fun fab(text: String) = rule.onNode(hasClickAction() and hasAnyDescendant(hasText(text)), useUnmergedTree = true)

    @Test fun noticesListAndAddOne() {
        runBlocking {
            app.database.calendarDao().upsertNotice(NoticeEntity(title = "Fee due", body = "Pay by Friday", noticeDate = "2026-01-05", postedBy = "Office"))
            app.database.calendarDao().upsertNotice(NoticeEntity(title = "Sports day", noticeDate = "2026-01-09"))
        }
        open("Notices")
        waitFor("Sports day")
        // A seeded notice's body shows in the list.
        rule.onNodeWithText("Pay by Friday").assertExists()
        fab("Add notice").performClick()
        rule.onNodeWithText("Post").performClick()
        // Posting with no title shows this message instead of saving.
        waitFor("Enter a title")
        // hasSetTextAction picks the input field rather than other nodes with the same text.
        rule.onNode(hasText("Title") and hasSetTextAction()).performTextInput("Exam week")
        rule.onNode(hasText("Notice") and hasSetTextAction()).performTextInput("Exams start Monday")
        rule.onNodeWithText("Post").performClick()
        // The typed title shows at once; wait for the saved row.
        rule.waitUntil(5_000) { runBlocking { app.noticeRepository.observeAll().first() }.any { it.title == "Exam week" } }
        // Read again after the wait, so the saved row is present.
        val saved = runBlocking { app.noticeRepository.observeAll().first() }.first { it.title == "Exam week" }
        // The body is stored as typed, the date defaults to today, and postedBy is the signed-in
        // name.
        assertEquals(listOf("Exams start Monday", LocalDate.now().toString(), "Office Admin"), listOf(saved.body, saved.noticeDate, saved.postedBy))
    }

    /** Opens the date picker behind [icon] and picks [iso] (a day of this month). */
    private fun pickDay(icon: String, iso: String) {
        rule.onNodeWithContentDescription(icon).performClick()
        val d = LocalDate.parse(iso)
        // The picker's day labels are matched in the US pattern, so English month names are used
        // whatever the default locale.
        rule.onNodeWithText(d.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true).performClick()
        rule.onNodeWithText("OK").performClick()
    }

    @Test fun eventsAddViewEditDeleteAndHolidays() {
        val today = LocalDate.now().toString()
        // Three days ahead, with details that the view dialog should show.
        val soon = LocalDate.now().plusDays(3).toString()
        runBlocking {
            app.eventRepository.save(EventEntity(title = "Science fair", eventDate = soon, details = "Hall A"))
            app.eventRepository.save(EventEntity(title = "Annual day", eventDate = LocalDate.now().plusDays(10).toString()))
        }
        open("Events")
        waitFor("Annual day")
        // Add: a title is needed.
        fab("Add event").performClick()
        rule.onNodeWithText("Save event").performClick()
        // Saving with no title shows this message first.
        waitFor("Enter a title")
        rule.onNode(hasText("Title") and hasSetTextAction()).performTextInput("Quiz")
        rule.onNodeWithText("Save event").performClick()
        // With a title but no date, the date is asked for next.
        waitFor("Pick the event date")
        pickDay("Pick Event date", today)
        rule.onNodeWithText("Save event").performClick()
        rule.waitUntil(5_000) { runBlocking { app.eventRepository.observeAll().first() }.any { it.title == "Quiz" } }
        // The picked day is stored as an ISO date.
        assertEquals(today, runBlocking { app.eventRepository.observeAll().first() }.single { it.title == "Quiz" }.eventDate)
        // View, edit, delete.
        rule.onNodeWithText("Science fair").performClick()
        // Tapping the event opens its details, which include Hall A.
        waitFor("Hall A")
        rule.onNodeWithContentDescription("Edit event").performClick()
        waitFor("Save event")
        // The title field still holds the old title, so it is found by that text and replaced.
        rule.onNode(hasText("Science fair") and hasSetTextAction()).performTextReplacement("Science expo")
        rule.onNodeWithText("Save event").performClick()
        waitFor("Science expo")
        // Waits until exactly one Delete button exists before tapping it.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Delete event")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("Delete event").performClick()
        // The confirmation dialog's Delete completes the removal.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Annual day")).fetchSemanticsNodes().isNotEmpty() }
        // Science expo is gone. Quiz, dated today, comes before Annual day, ten days out.
        assertEquals(listOf("Quiz", "Annual day"), runBlocking { app.eventRepository.observeAll().first() }.map { it.title })

        // Holidays, from Events: a date already a holiday is refused; delete one.
        runBlocking {
            // Today is already a holiday, so adding it through the form must be refused.
            app.database.calendarDao().upsertHoliday(HolidayEntity(date = today, note = "Founders Day"))
            app.database.calendarDao().upsertHoliday(HolidayEntity(date = "2026-10-02", note = "Gandhi Jayanti"))
        }
        rule.onNodeWithText("Holidays").performClick()
        waitFor("Gandhi Jayanti")
        rule.onNodeWithText("Add holiday").performClick()
        // Add holiday with no date shows this prompt.
        waitFor("Pick a date")
        pickDay("Pick Holiday date", today)
        rule.onNodeWithText("Add holiday").performClick()
        // Picking today, the seeded Founders Day, is refused.
        waitFor("is already a holiday")
        // The next day if it is still in this month, otherwise the day before, so the picker can
        // reach it. On 31 January this gives 30 January.
        val other = LocalDate.now().let { if (it.plusDays(1).monthValue == it.monthValue) it.plusDays(1) else it.minusDays(1) }.toString()
        pickDay("Pick Holiday date", other)
        rule.onNode(hasText("Occasion") and hasSetTextAction()).performTextInput("Exam break")
        rule.onNodeWithText("Add holiday").performClick()
        // The new holiday shows with its occasion.
        waitFor("Exam break")
        // Delete buttons are described by their date.
        rule.onNodeWithContentDescription("Delete 2026-10-02").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Gandhi Jayanti")).fetchSemanticsNodes().isEmpty() }
        // The live holidays are now today and the new day. The seeded 2026-10-02 holiday is gone.
        assertEquals(setOf(today, other), runBlocking { app.holidayRepository.observeLive().first() }.map { it.date }.toSet())
    }
}
