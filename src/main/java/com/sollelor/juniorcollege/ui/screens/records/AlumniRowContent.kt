/*
 * Draws one alumni entry: the name, a summary line, the next step after school, and call and
 * WhatsApp buttons. Blank parts are dropped before joining, so no stray separators appear, and
 * both buttons share one phone number.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AlumniRowContent(
    private val row: AlumniRow,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.invoke() {
        Column(Modifier.padding(12.dp)) {
            Text(row.student.studentName, fontWeight = FontWeight.SemiBold)
            // A blank passing year turns into an empty string and is then filtered out. For
            // example, "Science", "2020" and a blank result give "Science · passed 2020".
            val details = listOf(row.stream, row.passingYear.let { y ->
                if (y.isBlank()) "" else "passed $y"
            }, row.result)
                .filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                details, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
            // listOfNotNull drops every field when record is null, and blank values are filtered
            // afterwards.
            val next = listOfNotNull(
                row.record?.nextCourse, row.record?.nextInstitution, row.record?.city,
            ).filter { it.isNotBlank() }.joinToString(", ")
            // An empty destination shows a tap-to-add prompt in the error colour.
            Text(
                text = next.ifBlank { "Where they went: not noted yet — tap to add" },
                style = MaterialTheme.typography.bodySmall,
                color = if (next.isBlank()) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurface,
            )
            // Prefer the alumni record's phone, then the student's WhatsApp number, then mobile.
            val phone = (row.record?.phone?.takeIf { it.isNotBlank() }
                ?: row.student.whatsappNo.ifBlank { row.student.mobileNo1 })
            // Both actions get the same phone. WhatsAppAction also takes the row so its greeting
            // can use the student's name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = CallContactAction(context, phone)) { CallButtonLabel() }
                TextButton(onClick = WhatsAppAction(context, phone, row)) { WhatsAppButtonLabel() }
            }
        }
    }
}
