/*
 * Renders the Records section of a student profile as a grid of outlined buttons. Each button uses
 * the passed NavController to navigate to a route built from a screen name and the student id. The
 * first two rows pair buttons side by side with equal weight, and the remaining buttons each span
 * the full width. The second row shows its first button only when canUse allows the fees key;
 * otherwise a spacer takes that slot, so the row keeps its two-column layout. Nothing is stored
 * here, and every click only issues a navigate call.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.sollelor.juniorcollege.ui.canUse

@Composable
internal fun ColumnScope.StudentProfileRecordsContent(navController: NavController, studentId: Long) {
    Column(
        modifier = Modifier.padding(12.dp)
    ) {
        Text(
            text = "Records",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))

        // RECORD 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons in this row take weight 1f, so the width left after the 8 dp gap is
            // split evenly: on a 300 dp row each button gets 146 dp.
            OutlinedButton(
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                onClick = { navController.navigate("student_attendance_history/$studentId") },
                modifier = Modifier.weight(1f)
            ) {
                Text("Attendance Records", textAlign = TextAlign.Center)
            }
            OutlinedButton(
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                onClick = { navController.navigate("student_exams/$studentId") },
                modifier = Modifier.weight(1f)
            ) {
                Text("Exam Records", textAlign = TextAlign.Center)
            }
        }

        Spacer(Modifier.height(8.dp))

        // RECORD 2
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 1. Hide completely if no permission
            if (canUse("fees")) {
                // This button is composed only when canUse allows the fees key. The same check is
                // repeated below, so both calls must give the same answer within one composition,
                // or the row ends up with three weighted slots or one.
                OutlinedButton(
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    onClick = { navController.navigate("student_fees/$studentId") },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Fee Records", textAlign = TextAlign.Center)
                }
            }

            OutlinedButton(
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                onClick = { navController.navigate("student_subjects/$studentId") },
                modifier = Modifier.weight(1f)
            ) {
                Text("Subject Records", textAlign = TextAlign.Center)
            }

//place holder
            if (!canUse("fees")) {
                // Takes the hidden button's weighted share, so the Subjects button keeps half the
                // row instead of stretching across it, matching the first row.
                Spacer(modifier = Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(8.dp))

        // RECORD 3
        OutlinedButton(
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            onClick = { navController.navigate("student_documents/$studentId") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Document Records", textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(8.dp))
        // Like the full-width button above, this one ignores row weights and fills the column
        // width.
        OutlinedButton(
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            onClick = { navController.navigate("student_contact_log/$studentId") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Contact Records", textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(8.dp))
        // Like the others, this button only navigates and gets nothing back from the destination
        // screen.
        OutlinedButton(
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            onClick = { navController.navigate("student_certificate/$studentId") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                "Certificates",
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            onClick = { navController.navigate("achievements?studentId=$studentId") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Achievements", textAlign = TextAlign.Center)
        }
    }
}
