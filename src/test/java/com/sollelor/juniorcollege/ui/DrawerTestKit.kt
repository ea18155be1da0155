package com.sollelor.juniorcollege.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.navigation.compose.rememberNavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.SollelorAppRoot

/**
 * Shows the app's root graph and opens the drawer line [entry]. FileProvider keeps the roots it
 * read in a static cache that outlives a test, while each test has its own cache folder, so the
 * cache is emptied first.
 */
fun ComposeContentTestRule.openFromDrawer(app: SollelorApp, entry: String) {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    setContent { SollelorAppRoot(app, navController = rememberNavController()) }
    waitUntil(5_000) { onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Open menu").performClick()
    onNodeWithText(entry).performScrollTo().performClick()
}

/** Waits until some node shows [text] (as part of its text). */
fun ComposeContentTestRule.waitForText(text: String, millis: Long = 10_000) =
    waitUntil(millis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's list until a node showing [text] is composed; at the top when null. */
fun ComposeContentTestRule.scrollListTo(text: String?) = onNode(hasScrollToIndexAction()).let {
    if (text == null) it.performScrollToIndex(0) else it.performScrollToNode(hasText(text, substring = true))
}
