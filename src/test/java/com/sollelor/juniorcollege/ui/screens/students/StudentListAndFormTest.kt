/*
 * Tests the student list's filters and search, and the add and edit form. Both tests seed three
 * students, one of them passed out, then start the app and go through the drawer. The list test
 * narrows the list by gender and by search, then opens a profile. The form test runs into the
 * required-name and duplicate admission number checks before saving, then edits the new student
 * and checks the change in the database.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StudentListAndFormTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()

    @Test fun listFiltersSearchesAndOpensAProfile() {
        seedStudents(app)
        rule.startApp(app)
        rule.openFromDrawer("Students")
        rule.waitFor(hasText("Sita Devi"))
        rule.onNodeWithText("Ravi Kumar").assertExists()
        // The passed-out student also appears in the default view.
        rule.onNodeWithText("Old Boy").assertExists()
        rule.screenshot("student-list")

        rule.onNodeWithText("Girls").performClick()
        // The Girls filter counts only active girls: one.
        rule.waitFor(hasText("Girls (Active): 1"))
        // The male student drops out of the filtered list.
        rule.onAllNodesWithText("Ravi Kumar").assertCountEquals(0)

        rule.onNodeWithText("All").performClick()
        // All includes the passed-out student, giving 3.
        rule.waitFor(hasText("All Students: 3"))
        rule.onNodeWithText("Search name, roll, admission no, phone").performTextInput("zzz")
        // A search with no match shows the empty message quoting the query.
        rule.waitFor(hasText("No student matches \"zzz\""))
        // Cleared first, since performTextInput would otherwise add to "zzz".
        rule.onNodeWithText("Search name, roll, admission no, phone").performTextClearance()
        rule.onNodeWithText("Search name, roll, admission no, phone").performTextInput("Ravi")
        // A name search leaves one student.
        rule.waitFor(hasText("All Students: 1"))
        rule.onNodeWithText("Ravi Kumar").performClick()

        rule.waitFor(hasText("Admission no A1  •  Roll 1"))
        // Scrolling to this section shows that the profile body has rendered.
        rule.onNodeWithText("Fee Records").performScrollTo().assertExists()
        rule.screenshot("student-profile")
    }

    @Test fun addsAStudentAfterTheChecksAndEditsIt() {
        seedStudents(app)
        rule.startApp(app)
        rule.openFromDrawer("Add student")
        rule.waitFor(hasText("Save"))
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Saving an empty form stops at the name check.
        rule.waitFor(hasText("Student name is required"))

        rule.onNodeWithText("Student name *").performTextInput("Mina Das")
        rule.onNodeWithText("Admission no *").performTextInput("A1")
        rule.onNodeWithText("Class *").performScrollTo().performClick()
        rule.onNodeWithText("XI").performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // A1 already belongs to a seeded student, so the save is refused.
        rule.waitFor(hasText("Admission number A1 is already used"))

        // Cleared first so the new number replaces A1 instead of being appended to it.
        rule.onNodeWithText("Admission no *").performTextClearance()
        rule.onNodeWithText("Admission no *").performTextInput("A3")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // The saved student's profile shows the new admission number.
        rule.waitFor(hasText("Admission no A3"))
        // single() fails if the search matches no student or more than one.
        val mina = runBlocking { app.studentRepository.search("Mina").first().single() }
        // The class pick stored both the class name and id 1.
        assertEquals("XI" to 1L, mina.className to mina.classId)

        rule.onNodeWithContentDescription("Edit").performClick()
        rule.waitFor(hasText("Edit student"))
        // Waits for the stored name so the form has loaded before typing.
        rule.waitFor(hasText("Mina Das"))
        rule.onNodeWithText("Father's name").performTextInput("Hari Das")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // The edit title going away means the save returned to the profile.
        rule.waitGone(hasText("Edit student"))
        rule.onNodeWithText("Hari Das").assertExists()
        // The edit reached the database, not only the screen.
        assertEquals("Hari Das", runBlocking { app.studentRepository.getById(mina.id)!!.fatherName })
    }
}
