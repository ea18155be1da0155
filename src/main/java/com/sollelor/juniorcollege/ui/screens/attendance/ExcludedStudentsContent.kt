/*
 * Builds a collapsible panel of students left off attendance marking and returns it as a
 * composable lambda that captures its states. The header shows the count and an icon that reflects
 * showExcluded. When that flag is true, each student becomes a clickable line, followed by a hint.
 * Because .value is read inside the lambda, Compose recomposes it when either state changes.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.displayName

// Summary of students left off the attendance list; when expanded, each name opens that student's profile.
internal fun ExcludedStudentsContent(
    excludedStudents: State<List<StudentEntity>>,
    showExcluded: MutableState<Boolean>,
    navController: NavController
): @Composable () -> Unit = {
    Column(modifier = Modifier.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text all the width the icon leaves, which keeps the icon at the
            // row's end; with three excluded students it reads "3 student(s) not on this list
            // (status not Active)".
            Text(
                text = "${excludedStudents.value.size} student(s) not on this list (status not Active)",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
            // This code only reads showExcluded: Clear shows while the list is expanded and Edit
            // while it is collapsed.
            Icon(
                imageVector = if (showExcluded.value) Icons.Default.Clear else Icons.Default.Edit,
                contentDescription = if (showExcluded.value) "Hide" else "Show",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
        if (showExcluded.value) {
            Spacer(modifier = Modifier.height(4.dp))
            for (s in excludedStudents.value) {
                // A student with roll 12 renders as "• name (Roll 12) — status", and a blank roll
                // number drops the bracketed part. Clickable comes before padding, so the whole
                // full-width line, padding included, responds to a tap.
                Text(
                    text = "\u2022 " + s.studentName +
                        (if (s.rollNo.isNotBlank()) " (Roll " + s.rollNo + ")" else "") +
                        " \u2014 " + s.status.displayName(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = OpenStudentProfileAction(navController, s))
                        .padding(vertical = 3.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The hint appears only in the expanded view, after the last name.
            Text(
                text = "Tap a name to open the profile and fix the status if it's wrong.",
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
