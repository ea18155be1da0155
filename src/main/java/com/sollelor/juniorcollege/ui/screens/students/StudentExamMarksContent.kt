/*
 * Renders one subject's exam-mark entry block: the subject name, an optional biology breakup line
 * with a hint, paired Marks and Max fields, and an Absent checkbox. Every value shown comes from
 * the constructor's input and State holders. Every edit is forwarded to the view model, keyed by
 * the subject id, and nothing is stored locally, so the block changes only when the caller
 * supplies new input. All controls are disabled when the subject is biology or when locked is
 * true.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.sollelor.juniorcollege.data.local.entity.SubjectEntity

/**
 * The State parameters are read inside Content, so recomposition follows their changes, while
 * input is a plain value fixed for this instance.
 */
class StudentExamMarksContent(
    private val subject: SubjectEntity,
    private val isBio: Boolean,
    private val bioBreakup: State<Map<Long, String>>,
    private val input: MarkInput,
    private val locked: State<Boolean>,
    private val viewModel: StudentExamMarksViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(subject.name, fontWeight = FontWeight.Medium)
            if (isBio) {
                // A subject with no entry in the map gets an empty string here, so the breakup
                // line is skipped and only the hint below appears.
                val breakup = bioBreakup.value[subject.id].orEmpty()
                if (breakup.isNotEmpty()) {
                    Text(
                        breakup.trim(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This hint is shown for every biology subject, whether or not a breakup exists.
                Text(
                    "Enter Biology as Botany + Zoology in Enter Class Marks.",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both fields take weight 1f, so they split the row width equally.
                OutlinedTextField(
                    value = input.marks,
                    onValueChange = { viewModel.updateMarks(subject.id, it) },
                    modifier = Modifier.weight(1f),
                    enabled = !input.absent && !locked.value && !isBio,
                    label = { Text("Marks") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(
                    value = input.max,
                    onValueChange = { viewModel.updateMax(subject.id, it) },
                    modifier = Modifier.weight(1f),
                    enabled = !locked.value && !isBio,
                    label = { Text("Max") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = input.absent,
                    onCheckedChange = { viewModel.setAbsent(subject.id, it) },
                    enabled = !locked.value && !isBio,
                )
                Text("Absent", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
