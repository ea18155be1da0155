/*
 * Renders the alumni summary card inside a lazy list item: a full-width card in the theme's
 * primary container colour that passes the year's rows, the withDetails count and the top course
 * and college tallies straight to AlumniCardContent.
 */
package com.sollelor.juniorcollege.ui.screens.records

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class AlumniCardItem(
    private val inYear: List<AlumniRow>,
    private val withDetails: Int,
    private val topCourses: List<Pair<String, Int>>,
    private val topColleges: List<Pair<String, Int>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // invoke is an extension on LazyItemScope, so it can only be called from within a lazy
        // list item's content.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
            ),
        ) { AlumniCardContent(inYear, withDetails, topCourses, topColleges) }
    }
}
