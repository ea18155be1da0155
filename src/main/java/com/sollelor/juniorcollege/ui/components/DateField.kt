/*
 * Date entry without typing: DateField is a read-only text field and DateButton a button, and
 * both open the Material date picker. Dates go in and come out as ISO yyyy-MM-dd (the form the
 * database keeps); the field shows them as dd-MM-yyyy. A blank value means no date.
 */
package com.sollelor.juniorcollege.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val DISPLAY = DateTimeFormatter.ofPattern("dd-MM-yyyy")
private val READ = listOf(
    DateTimeFormatter.ISO_LOCAL_DATE,
    DateTimeFormatter.ofPattern("dd-MM-yyyy"),
    DateTimeFormatter.ofPattern("dd/MM/yyyy"),
)

/** The date in [value] (ISO, or dd-MM-yyyy / dd/MM/yyyy from older rows), or null. */
private fun parseDate(value: String): LocalDate? =
    READ.firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(value.trim(), f) }.getOrNull() }

/** [value] as dd-MM-yyyy when it is a date, else as it is. */
private fun showDate(value: String): String = parseDate(value)?.format(DISPLAY) ?: value

/**
 * A field labelled [label] showing the date [value]; tapping it (or its calendar icon) opens the
 * date picker, and the picked date goes to [onChange] as yyyy-MM-dd. When [clearable] and a date
 * is set, a clear icon passes "" instead; mandatory dates pass false.
 */
@Composable
fun DateField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    clearable: Boolean = true,
) {
    var picking by remember { mutableStateOf(false) }
    val taps = remember { MutableInteractionSource() }
    LaunchedEffect(taps) {
        taps.interactions.collect { if (it is PressInteraction.Release) picking = true }
    }
    OutlinedTextField(
        value = showDate(value),
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        label = { Text(label) },
        interactionSource = taps,
        trailingIcon = {
            Row {
                if (clearable && value.isNotBlank()) {
                    IconButton(onClick = { onChange("") }) { Icon(Icons.Filled.Clear, "Clear $label") }
                }
                IconButton(onClick = { picking = true }) { Icon(Icons.Filled.CalendarMonth, "Pick $label") }
            }
        },
        modifier = modifier,
    )
    if (picking) DatePick(value, onDismiss = { picking = false }, onPick = { picking = false; onChange(it) })
}

/**
 * A button reading "[label]: date" for the date [value]; it opens the date picker and passes the
 * picked date to [onChange] as yyyy-MM-dd.
 */
@Composable
fun DateButton(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    var picking by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { picking = true }, modifier = modifier) {
        Icon(Icons.Filled.CalendarMonth, null)
        Text("  $label: ${showDate(value).ifBlank { "—" }}")
    }
    if (picking) DatePick(value, onDismiss = { picking = false }, onPick = { picking = false; onChange(it) })
}

/** The date picker dialog, opened on [value] (or today); OK passes the chosen day as yyyy-MM-dd. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePick(value: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // The picker counts days as UTC midnights, so dates are turned into and out of millis in UTC.
    val start = parseDate(value)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    val state = rememberDatePickerState(initialSelectedDateMillis = start)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = state.selectedDateMillis != null,
                onClick = {
                    state.selectedDateMillis?.let { ms ->
                        onPick(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                },
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) { DatePicker(state = state) }
}
