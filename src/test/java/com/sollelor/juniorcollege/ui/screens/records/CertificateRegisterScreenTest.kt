/*
 * Checks the certificate register screen against certificates issued through syncRepository while
 * the app is pointed at a CloudStandIn. Two TCs are issued and their returned numbers are checked.
 * The register is then opened from the drawer to test its count line, its row text and its search,
 * including the no-match message.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.stubs.CloudStandIn
import com.sollelor.juniorcollege.ui.RegisterComponentActivity
import com.sollelor.juniorcollege.ui.openFromDrawer
import com.sollelor.juniorcollege.ui.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The tall screen qualifier lays out a 2000dp high window, so more rows are composed at once
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CertificateRegisterScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    /**
     * This starts when the test class is constructed, before each test. tearDown undoes the
     * pointing and stops it.
     */
    private val cloud = CloudStandIn().start().pointAppHere()

    @After fun tearDown() { cloud.unpointApp(); cloud.stop() }

    @Test fun listsAndSearchesTheCertificatesIssued() {
        val year = LocalDate.now().year
        val numbers = runBlocking {
            app.sessionManager.login(7, "Asha Rao", "ADMIN", null)
            listOf(
                app.syncRepository.issueCertificate("TC", null, "Ravi Kumar", "A1", "XII", "Higher studies", "Asha Rao"),
                app.syncRepository.issueCertificate("TC", null, "Sita Devi", "A2", "XII", "Bank loan", "Asha Rao"),
            )
        }
        // Numbers run per type and year with three digits, so the first two TCs this year are 001
        // and 002.
        assertEquals(listOf("TC/$year/001", "TC/$year/002"), numbers)
        rule.openFromDrawer(app, "Certificate register")

        rule.waitForText("2 of 2 certificates")
        rule.onNodeWithText("Sita Devi · A2 · XII").assertExists()
        rule.onNodeWithText("TC · Higher studies · by Asha Rao").assertExists()
        val search = rule.onNodeWithText("Search — number, student, admission no, type")
        // "/002" matches only the second number, so the count drops to 1 while the total stays at
        // 2.
        search.performTextInput("/002")
        rule.waitForText("1 of 2 certificates")
        rule.onNodeWithText("TC/$year/002").assertExists()
        // The field is cleared first because performTextInput adds to whatever text is already
        // there.
        search.performTextClearance()
        search.performTextInput("nobody")
        rule.waitForText("No certificate matches.")
    }
}
