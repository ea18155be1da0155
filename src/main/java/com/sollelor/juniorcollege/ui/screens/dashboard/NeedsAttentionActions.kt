/*
 * The shortcuts of the dashboard's "Needs attention" card: for each, a click handler that opens
 * the screen dealing with it and a button label that shows its current count.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.sollelor.juniorcollege.ui.nav.Routes

/** Opens the consecutive absentees report. */
internal fun AbsentStreakOnClick(navController: NavController): () -> Unit = { navController.navigate("consecutive_absentees") }

/** Opens the parent follow-ups. */
internal fun FollowUpsOnClick(navController: NavController): () -> Unit = { navController.navigate("follow_ups") }

/** Opens the enquiries. */
internal fun EnquiriesOnClick(navController: NavController): () -> Unit = { navController.navigate("enquiries") }

/** Opens the admission pipeline. */
internal fun AdmissionOnClick(navController: NavController): () -> Unit = { navController.navigate("admission_pipeline") }

/** Opens the timetable on its cover view. */
internal fun CoverOnClick(navController: NavController): () -> Unit = { navController.navigate(Routes.timetable("cover")) }

/** "n student(s) absent 3+ days in a row". */
internal fun AbsentStreakLabel(absentStreakCount: State<*>): @Composable RowScope.() -> Unit =
    { Text("${absentStreakCount.value} student(s) absent 3+ days in a row") }

/** "n parent follow-up(s) due". */
internal fun FollowUpsLabel(followUpsDue: State<*>): @Composable RowScope.() -> Unit =
    { Text("${followUpsDue.value} parent follow-up(s) due") }

/** "n enquiry follow-up(s) due". */
internal fun EnquiriesLabel(enquiriesDue: State<*>): @Composable RowScope.() -> Unit =
    { Text("${enquiriesDue.value} enquiry follow-up(s) due") }

/** "n admission(s) need action". */
internal fun AdmissionLabel(admissionActions: State<*>): @Composable RowScope.() -> Unit =
    { Text("${admissionActions.value} admission(s) need action") }

/** "n period(s) need a cover teacher". */
internal fun CoverLabel(coverNeeded: State<*>): @Composable RowScope.() -> Unit =
    { Text("${coverNeeded.value} period(s) need a cover teacher") }
