/*
 * The two pick-one fields screens use for lists: LabeledDropdown picks an item of any type by its
 * Long id (classes, streams, exams, staff), and ExposedDropdown picks a value from value-label
 * pairs, with an optional entry that stands for "no choice" (null).
 */
package com.sollelor.juniorcollege.ui.components

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * A read-only field labelled [label] showing the item of [items] whose id ([getId]) is
 * [selectedId], as [getLabel] writes it (blank when none matches). Tapping it lists every item;
 * picking one passes its id to [onSelect].
 */
@Composable
fun <T> LabeledDropdown(
    label: String,
    items: List<T>,
    selectedId: Long?,
    getLabel: (T) -> String,
    getId: (T) -> Long,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val options = items.map { getId(it) to getLabel(it) }
    PickField(label, options, options.firstOrNull { it.first == selectedId }?.second.orEmpty(), onSelect, modifier)
}

/**
 * A read-only field labelled [label] over [options] (value to label). When [nullLabel] is given, an
 * extra first entry with that label stands for [nullItem]. Picking the entry whose value is
 * [nullItem] passes null to [onSelect] (so a "All batches" option with value -1 can mean "no
 * filter"); any other entry passes its value. With [selected] null the [nullItem] entry is shown.
 */
@Composable
fun <T> ExposedDropdown(
    label: String,
    options: List<Pair<T, String>>,
    selected: T?,
    onSelect: (T?) -> Unit,
    modifier: Modifier = Modifier,
    nullLabel: String? = null,
    nullItem: T? = null,
) {
    val all: List<Pair<T?, String>> = if (nullLabel != null) listOf(nullItem to nullLabel) + options else options
    val current = selected ?: nullItem
    PickField(
        label,
        all,
        all.firstOrNull { it.first == current }?.second.orEmpty(),
        { value -> onSelect(if (value == nullItem) null else value) },
        modifier,
    )
}

/** The shared menu field: shows [shown], lists [options] by label, and passes the picked value. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <V> PickField(
    label: String,
    options: List<Pair<V, String>>,
    shown: String,
    onPick: (V) -> Unit,
    modifier: Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        expanded = false
                        onPick(value)
                    },
                )
            }
        }
    }
}
