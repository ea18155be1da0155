/*
 * Draws one student's exam result as a three-column row: roll number, the name with an optional
 * subject summary, and totals with the result. The class holds the row data and a shared toggle.
 * Its ColumnScope.invoke extension must be called inside a Column. Reading subjectWise.value means
 * the row recomposes when the toggle changes.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class ExamResultSheetRow(private val row: ResultRow, private val subjectWise: MutableState<Boolean>) {
    @Composable fun ColumnScope.invoke() {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The weights 0.8, 2 and 1.4 split the width so the name column gets the largest
            // share.
            Text(row.rollNo, Modifier.weight(0.8f), style = MaterialTheme.typography.bodySmall)
            Column(Modifier.weight(2f)) {
                Text(row.name, fontWeight = FontWeight.Medium)
                // The summary shows only when the toggle is on and lines exist. For example,
                // subject "Mathematics" with shown "78" becomes "Mat 78", and entries are joined
                // by a spaced middle dot.
                if (subjectWise.value && row.lines.isNotEmpty()) {
                    Text(row.lines.joinToString("  ·  ") { "${it.first.take(3)} ${it.second}" }, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(Modifier.weight(1.4f), horizontalAlignment = Alignment.End) {
                if (row.entered) {
                    Text("${trim(row.obtained)}/${trim(row.maxTotal)}", style = MaterialTheme.typography.bodySmall)
                    // The percent is rounded to one decimal, so 72.46 prints as "72.5%", followed
                    // by the division.
                    Text("${"%.1f".format(row.percent)}%  ${row.division}", style = MaterialTheme.typography.labelSmall)
                    // Detained, incomplete or review-needed rows use the error colour; all others
                    // use primary.
                    Text(row.result, color = if (row.result == "Detained" || row.incomplete || row.reviewNeeded) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                } else {
                    // Rows without entered marks show only this placeholder in place of the
                    // totals.
                    Text("Not entered", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
