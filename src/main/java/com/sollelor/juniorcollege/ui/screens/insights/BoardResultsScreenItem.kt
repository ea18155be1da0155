/*
 * Draws a row with a year field and a class dropdown, followed by a help line, inside a lazy list
 * item. Both controls read and write the MutableStates passed in, so the caller owns the state and
 * sees every edit. The year and class handlers are remembered, so the same instances are kept
 * across recompositions instead of being rebuilt each time.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.ui.components.LabeledDropdown

internal class BoardResultsScreenItem(
    private val year: MutableState<String>,
    private val classes: State<List<*>>,
    private val classId: MutableState<Long?>,
) {
    /**
     * Takes the LazyItemScope as a parameter and uses with(item) to make it the receiver for the
     * content below.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
                Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The number keyboard only changes the on-screen keys; pasted text still goes through
        // YearInputFilter, which enforces digits only and at most four of them.
        OutlinedTextField(
            value = year.value,
            onValueChange = remember { YearInputFilter(year) },
            modifier = Modifier.width(110.dp),
            label = { Text("Year") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // Arguments are positional; weight(1f) comes from the Row scope and gives the dropdown the
        // width left after the 110 dp year field and 8 dp gap.
        LabeledDropdown(
            "Class",
            classes.value,
            classId.value,
            ClassDropdownLabel,
            ClassDropdownId,
            remember { ClassIdSelected(classId) },
            Modifier.weight(1f),
        )
    }
    // Sits outside the Row, so it lays out below it, and takes its outline colour and small body
    // style from the current theme.
    Text(
        "Tap a student to enter their board marks. The web app can also import the whole result sheet from a CSV file.",
        color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
        }
    }
}
