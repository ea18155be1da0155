/*
 * Draws a bold heading and then up to five text buttons in a padded, top-aligned column. Each
 * button pairs a click handler built from the shared NavController with a label built from one
 * State. The Int counts and the Boolean decide which buttons appear, apart from the States that
 * the labels read. Because the class is itself a composable ColumnScope lambda, it can be passed
 * wherever a column body is expected.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

// Card body listing the dashboard items that need attention; each shortcut is shown only when it applies.
internal class NeedsAttentionContent(
    private val absentStreakShown: Int,
    private val followUpsShown: Int,
    private val enquiriesShown: Int,
    private val admissionShown: Int,
    private val showCover: Boolean,
    private val navController: NavController,
    private val absentStreakCount: State<*>,
    private val followUpsDue: State<*>,
    private val enquiriesDue: State<*>,
    private val admissionActions: State<*>,
    private val coverNeeded: State<*>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * This runs on every recomposition of the caller, so the visible buttons follow the
     * constructor values of the current instance.
     */
    @Composable
    override fun invoke(p1: ColumnScope) {
        // This nested Column adds its own 12 dp padding inside whatever column supplies the
        // receiver.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            Text("Needs attention", fontWeight = FontWeight.Bold)
            // Only positive counts show a shortcut. For example, an absentStreakShown of 0 hides
            // this button whatever absentStreakCount holds.
            if (absentStreakShown > 0) {
                TextButton(
                    onClick = AbsentStreakOnClick(
                        navController = navController
                    ),
                    content = AbsentStreakLabel(
                        absentStreakCount = absentStreakCount
                    )
                )
            }
            if (followUpsShown > 0) {
                TextButton(
                    onClick = FollowUpsOnClick(navController = navController),
                    content = FollowUpsLabel(followUpsDue = followUpsDue)
                )
            }

            // A fresh handler and label object are built on each pass, and each one holds only the
            // value it needs.
            if (enquiriesShown > 0) {
                TextButton(
                    onClick = EnquiriesOnClick(navController = navController),
                    content = EnquiriesLabel(enquiriesDue = enquiriesDue)
                )
            }
            if (admissionShown > 0) {
                TextButton(
                    onClick = AdmissionOnClick(navController = navController),
                    content = AdmissionLabel(admissionActions = admissionActions)
                )
            }
            // Unlike the others, the cover shortcut is gated by a Boolean rather than a count.
            if (showCover) {
                TextButton(
                    onClick = CoverOnClick(navController = navController),
                    content = CoverLabel(coverNeeded = coverNeeded)
                )
            }
        }
    }

}
