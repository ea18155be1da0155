/*
 * The alumni screen's list: a summary card for the chosen passing year, the year chips and search
 * field, then one card per passed-out student that opens the edit dialog when tapped.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.util.ContactActions

/** Summary card, year chips, search and one card per row of [shown]; a tap on a card calls [onEdit]. */
internal fun LazyListScope.alumniList(
    shown: List<AlumniRow>,
    years: List<String>,
    yearFilter: String?,
    query: String,
    inYear: List<AlumniRow>,
    withDetails: Int,
    topCourses: List<Pair<String, Int>>,
    topColleges: List<Pair<String, Int>>,
    onYearChange: (String?) -> Unit,
    onQueryChange: (String) -> Unit,
    onEdit: (AlumniRow) -> Unit,
    context: Context,
) {
    item { with(AlumniCardItem(inYear, withDetails, topCourses, topColleges)) { invoke() } }
    item {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = yearFilter == null, onClick = { onYearChange(null) }, label = { Text("All years") })
            years.forEach { y -> FilterChip(selected = yearFilter == y, onClick = { onYearChange(y) }, label = { Text(y) }) }
        }
    }
    item {
        OutlinedTextField(query, onQueryChange, label = { Text("Search — name, course, college, city") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    if (shown.isEmpty()) item { Text("No passed-out students here.", modifier = Modifier.padding(top = 12.dp)) }
    items(shown, key = { it.student.id }) { row ->
        Card(Modifier.fillMaxWidth().clickable { onEdit(row) }) {
            with(AlumniRowContent(row, context)) { invoke() }
        }
    }
}

/** The year's summary: how many passed out, how many have their next step noted, where most went. */
@Composable
internal fun AlumniCardContent(
    inYear: List<AlumniRow>,
    withDetails: Int,
    topCourses: List<Pair<String, Int>>,
    topColleges: List<Pair<String, Int>>,
) {
    Column(Modifier.padding(12.dp)) {
        Text("${inYear.size} passed out · $withDetails with next step noted", fontWeight = FontWeight.SemiBold)
        if (topCourses.isNotEmpty()) {
            Text("Top courses: " + topCourses.joinToString(", ") { "${it.first} (${it.second})" },
                style = MaterialTheme.typography.bodySmall)
        }
        if (topColleges.isNotEmpty()) {
            Text("Top colleges: " + topColleges.joinToString(", ") { "${it.first} (${it.second})" },
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Dials [phone]; without a number it only says so. */
internal class CallContactAction(private val context: Context, private val phone: String) : () -> Unit {
    override fun invoke() {
        if (phone.isBlank()) toastNoNumber(context) else ContactActions.call(context, phone)
    }
}

private fun toastNoNumber(context: Context) =
    com.sollelor.juniorcollege.ui.screens.office.toast(context, "No valid contact number")

/** Label of the call button. */
@Composable
internal fun CallButtonLabel() = Text("Call")

/** Label of the WhatsApp button. */
@Composable
internal fun WhatsAppButtonLabel() = Text("WhatsApp")
