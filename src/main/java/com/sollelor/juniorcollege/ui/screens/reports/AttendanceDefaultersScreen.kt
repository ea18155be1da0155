/*
 * Shows, for one month, the students whose attendance percentage is under a chosen threshold, and
 * lets staff share the whole list or send one parent a reminder. The screen renders state from
 * AttendanceDefaultersViewModel, which exposes report, loading and threshold flows. User actions
 * go the other way: the month arrows call shiftMonth, and valid threshold entries call
 * setThreshold. The two top-level functions turn a report into plain text, and the share actions
 * hand that text to the system chooser.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

/** Students whose attendance % for a month falls below a threshold — follow-up list + reminders. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceDefaultersScreen(navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory's initializer runs only when no view model of this type exists yet for this
    // screen, so the repositories taken from the application object are passed in once and kept
    // across recompositions.
    val vm: AttendanceDefaultersViewModel = viewModel(factory = viewModelFactory {
        initializer { AttendanceDefaultersViewModel(app.studentRepository, app.attendanceRepository, app.masterRepository) }
    })
    val report by vm.report.collectAsState()
    val loading by vm.loading.collectAsState()
    val threshold by vm.threshold.collectAsState()
    // The field's text is local state seeded once from the current threshold. Keeping it separate
    // lets the user hold an empty or out-of-range draft without sending that value to the view
    // model.
    var thresholdText = remember { mutableStateOf(threshold.toString()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Attendance Defaulters") },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } },
                actions = {
                    val rep = report
                    if (rep != null && rep.rows.isNotEmpty()) {
                        // The share action is added only when a report exists and has at least one
                        // row, so an empty list can never be shared.
                        IconButton(onClick = {
                            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, listText(rep))
                            context.startActivity(Intent.createChooser(intent, "Share defaulters list"))
                        }) { Icon(Icons.Default.Share, "Share list") }
                    }
                },
                colors = sollelorTopBarColors()
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Month stepper + threshold entry
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                IconButton(onClick = { vm.shiftMonth(-1) }) { Icon(Icons.Default.ChevronLeft, "Prev month") }
                // Before the first report arrives, the label shows an empty month and a fallback
                // of 75 rather than the view model's threshold.
                Text("${report?.monthLabel ?: ""}  •  below ${report?.threshold ?: 75}%", fontWeight = FontWeight.Bold)
                IconButton(onClick = { vm.shiftMonth(1) }) { Icon(Icons.Default.ChevronRight, "Next month") }
            }
            OutlinedTextField(
                value = thresholdText.value,
                onValueChange = {
                    thresholdText.value = it.filter { c -> c.isDigit() }.take(3)
                    thresholdText.value.toIntOrNull()?.let { v -> if (v in 1..100) vm.setThreshold(v) }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                label = { Text("Below % threshold") },
                singleLine = true,
                isError = thresholdText.value.toIntOrNull()?.let { it !in 1..100 } ?: true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            HorizontalDivider()
            // The spinner does not replace the content below it. If an earlier report is still
            // held, the spinner and that report are shown together.
            if (loading) Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

            val rep = report
            // Returning from the Column lambda stops emitting the rest of the column, so nothing
            // appears under the controls until a report exists.
            if (rep == null) return@Column
            if (rep.rows.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No students below ${rep.threshold}% this month", color = MaterialTheme.colorScheme.outline)
                }
                return@Column
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    Text("${rep.rows.size} student(s) below ${rep.threshold}%", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                }
                // Rows are keyed by studentId so items keep their identity when the list changes.
                // Lazy list keys must be unique, so each student may appear only once in rows.
                items(rep.rows, key = { it.studentId }) { r ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.padding(10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The roll number suffix is added only when rollNo is non-null.
                                // For example, "Asha · #12", or just "Asha" if there is no roll
                                // number.
                                Text("${r.name}${r.rollNo?.let { " · #$it" } ?: ""}", fontWeight = FontWeight.SemiBold)
                                Text(r.group, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Text("${r.percent}%", fontWeight = FontWeight.Bold,
                                color = if (r.percent < 50) MaterialTheme.colorScheme.error else Color(0xFFEF6C00))
                            Spacer(Modifier.width(10.dp))
                            IconButton(onClick = {
                                val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, reminder(r, rep))
                                context.startActivity(Intent.createChooser(intent, "Send reminder"))
                            }) {
                                Icon(Icons.Default.Sms, "Remind ${r.name}")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the single-parent message from the row's own counts and the report's month and threshold.
 * For example, 9 present out of 15 with percent 60 reads "60% (9/15 days), below the required
 * 75%".
 */
fun reminder(r: AttDefaulterRow, rep: AttDefaultersReport) =
    "Dear Parent, ${r.name}'s attendance for ${rep.monthLabel} is ${r.percent}% (${r.present}/${r.total} days), below the " +
        "required ${rep.threshold}%. Please ensure regular attendance. — Northfield Academy"

/**
 * Produces a header line, a blank line, and then one line per row in the report's order: roll
 * number, name, group, percent and present/total, separated by wide spaces.
 */
fun listText(rep: AttDefaultersReport) = buildString {
    appendLine("ATTENDANCE DEFAULTERS — ${rep.monthLabel} (below ${rep.threshold}%)")
    appendLine()
    rep.rows.forEach { r ->
        appendLine("${r.rollNo}  ${r.name}  ${r.group}  —  ${r.percent}% (${r.present}/${r.total})")
    }
}
