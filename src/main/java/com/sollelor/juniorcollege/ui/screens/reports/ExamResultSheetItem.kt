/*
 * Wraps the result sheet content in a full-width card tinted with the theme's primaryContainer
 * colour, for use as a lazy list item, and passes the sheet and the state through unchanged.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ExamResultSheetItem(
	sheet: ResultSheet,
	subjectWise: MutableState<Boolean>
) {
	Card(
		modifier = Modifier.fillMaxWidth(),
		colors = CardDefaults.cardColors(
			containerColor = MaterialTheme.colorScheme.primaryContainer
		)
	) {
		// Card's content lambda supplies the ColumnScope receiver this extension needs.
		ExamResultSheetCardContent(
			sheet = sheet,
			subjectWise = subjectWise
		)
	}
}
