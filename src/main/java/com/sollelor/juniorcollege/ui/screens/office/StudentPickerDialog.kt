/*
 * A dialog that picks one student from a list, narrowed by typing part of a name, roll number or
 * admission number.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/** Lists [students] matching the search; tapping one passes it to [onPick]. */
@Composable
fun StudentPickerDialog(students: List<StudentEntity>, onDismiss: () -> Unit, onPick: (StudentEntity) -> Unit) {
    // The typed text lives only while the dialog stays in composition, so reopening it starts from
    // an empty search.
    var query by remember { mutableStateOf("") }
    // The filter reruns on every recomposition over the trimmed text, so an all-space query counts
    // as empty and lists everyone. Matching ignores case and looks anywhere inside each field:
    // "12" keeps both roll no "12" and admission no "A120".
    val q = query.trim()
    val shown = students.filter {
        q.isEmpty() || it.studentName.contains(q, true) || it.rollNo.contains(q, true) || it.admissionNo.contains(q, true)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Choose student") },
        text = {
            Column {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
                // The result list scrolls inside at most 360 dp below the search field.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // With nothing matching, only this message appears, since items over an empty
                    // list adds no rows.
                    if (shown.isEmpty()) item { Text("No students found.") }
                    // Keys are student ids, so each id must appear once in the list. Tapping a row
                    // only calls onPick, and there is no confirm button, so closing the dialog
                    // after a pick is left to the caller.
                    items(shown, key = { it.id }) { s ->
                        ListItem(
                            headlineContent = { Text(s.studentName) },
                            supportingContent = { Text(listOf(s.rollNo, s.admissionNo).filter { it.isNotBlank() }.joinToString(" • ")) },
                            modifier = Modifier.clickable { onPick(s) },
                        )
                    }
                }
            }
        },
    )
}
