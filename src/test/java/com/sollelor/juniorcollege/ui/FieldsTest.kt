/*
 * Drives three shared form components on their own. DateField shows an ISO date in day-first form
 * and reports picks and clears as ISO text, ExposedDropdown maps its nullItem key to null, and
 * AskDeleteDialog stores a pending delete request and then closes. Each test records what the
 * component's callback hands back, in a list or a counter, and checks it afterwards.
 */
package com.sollelor.juniorcollege.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AskDeleteDialog
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldsTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(rule)

    @Test fun dateFieldGivesThePickedDayAsIsoAndClears() {
        val got = mutableListOf<String>()
        rule.setContent { DateField("Date taken", "2026-03-10", { got += it }) }
        // The ISO value is displayed day first, with dashes between day, month and year.
        rule.onNodeWithText("10-03-2026").assertExists()
        rule.onNodeWithContentDescription("Pick Date taken").performClick()
        rule.onNodeWithText("March 21, 2026", substring = true).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithContentDescription("Clear Date taken").performClick()
        // One callback per action: the picked day in ISO form, then an empty string for the clear.
        assertEquals(listOf("2026-03-21", ""), got)
    }

    @Test fun exposedDropdownGivesNullForTheNullItem() {
        val got = mutableListOf<Long?>()
        rule.setContent {
            // batch lives in state and is updated in the callback, so the field shows each new
            // pick.
            var batch by remember { mutableStateOf<Long?>(7L) }
            val options = listOf(-1L to "All batches", 7L to "2025-27")
            ExposedDropdown("Batch", options, batch, { got += it; batch = it }, nullItem = -1L)
        }
        rule.onNodeWithText("2025-27").performClick()
        // Choosing the entry keyed by nullItem hands null to the callback, not -1.
        rule.onNodeWithText("All batches").performClick()
        // No batch picked now shows the "All batches" entry.
        rule.onNodeWithText("All batches").performClick()
        // Choosing the batch again hands back its key, 7.
        rule.onNodeWithText("2025-27").performClick()
        assertEquals(listOf(null, 7L), got)
    }

    @Test fun askDeleteFilesAPendingRequestAndCloses() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SollelorApp>()
        var closed = 0
        rule.setContent { AskDeleteDialog("Staff: R. Iyer", "staff", "u-1", "staff") { closed++ } }
        rule.onNodeWithText("Reason (optional)").performTextInput("Left in May")
        rule.onNodeWithText("Send request").performClick()
        // The save is not finished when the click returns, so the test polls observeAll every 20
        // ms, for at most 5 seconds, until a row appears.
        val saved = withTimeout(5_000) {
            var rows = app.deleteRequestRepository.observeAll().first()
            while (rows.isEmpty()) { delay(20); rows = app.deleteRequestRepository.observeAll().first() }
            rows
        }
        assertEquals(listOf(listOf("staff", "u-1", "Staff: R. Iyer", "Left in May", "PENDING")),
            saved.map { listOf(it.tableName, it.rowId, it.label, it.reason, it.status) })
        // The close lambda runs exactly once after sending.
        assertEquals(1, closed)
    }
}
