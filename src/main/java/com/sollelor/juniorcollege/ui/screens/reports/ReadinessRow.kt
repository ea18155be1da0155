/*
 * One student of the board exam readiness list (roll, name, class + stream and the gaps found
 * before the board exam) and the card that shows it: the gaps in the error colour, or "Ready".
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.ui.theme.SuccessGreen

/** A Second Year student's readiness; an empty [issues] list means ready. */
data class ReadinessRow(
    val studentId: Long,
    val rollNo: String,
    val name: String,
    val classStream: String,
    val issues: List<String>,
)

/** The card of one [row]: name, roll and class, then each gap on its own line (or "Ready"). */
@Composable
fun ReadinessCard(row: ReadinessRow) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(row.name, fontWeight = FontWeight.SemiBold)
            Text("Roll ${row.rollNo.ifBlank { "-" }}  ·  ${row.classStream}", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline)
            if (row.issues.isEmpty()) Text("Ready", color = SuccessGreen, fontWeight = FontWeight.SemiBold)
            row.issues.forEach { Text("• $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
