/*
 * Shows one result sheet as a bold heading, a small summary line and a switch bound to a
 * MutableState<Boolean> owned by the caller. The switch both reads and writes that state, so any
 * other composable holding the same state recomposes when it is flipped.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ExamResultSheetCardContent(
	sheet: ResultSheet,
	subjectWise: MutableState<Boolean>
) {
	Column(
		modifier = Modifier.padding(12.dp)
	) {
		// Joins the two names with an em dash, so examName "Term 1" and groupLabel "Science" give
		// "Term 1 — Science".
		Text(
			text = "${sheet.examName} — ${sheet.groupLabel}",
			fontWeight = FontWeight.Bold
		)
		Text(
			text = sheet.summary,
			style = MaterialTheme.typography.bodySmall
		)
		Row(verticalAlignment = Alignment.CenterVertically) {
			// Toggles between the overall summary and the per-subject breakdown
			val onToggle: (Boolean) -> Unit = remember {
				{ checked: Boolean -> subjectWise.value = checked }
			}
			// Reading value here subscribes this scope, so the switch redraws after onToggle
			// writes the new value.
			Switch(
				checked = subjectWise.value,
				onCheckedChange = onToggle
			)
			Spacer(modifier = Modifier.width(8.dp))
			Text(
				text = "Show each subject's marks",
				style = MaterialTheme.typography.bodySmall
			)
		}
	}
}
