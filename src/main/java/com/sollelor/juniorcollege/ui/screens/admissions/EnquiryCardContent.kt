/*
 * Renders one enquiry as a vertical stack of text rows: a name and status header, the enquiry
 * code, a contact line, a meta line, a progress line, a follow-up reminder, one note line, and the
 * Call and Edit buttons. The caller computes stage, due, today and isAdmin, so this code only
 * reads them. stage sets the status colour and the progress wording, and decides whether the
 * buttons appear. enquiryCallClick and enquiryEditClick supply the click handlers.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquirySource
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import com.sollelor.juniorcollege.util.FlexibleDate

// Content of an enquiry card.
@Composable
internal fun ColumnScope.EnquiryCardContent(
    entity: EnquiryEntity,
    row: EnquiryRow,
    isAdmin: Boolean,
    stage: String,
    due: Boolean,
    today: String,
    context: Context,
    viewModel: EnquiriesViewModel,
    userName: String
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all leftover width, which pushes the status label to the
            // row's end.
            Text(entity.studentName, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            val status = EnquiryStatus.label(entity.status)
            // The "(not selected)" suffix is added only when stage is SAMS_SUBMITTED and
            // govtResult is NOT_SELECTED. The colour is primary for ENROLLED, outline for LEFT and
            // tertiary for every other stage.
            Text(
                if (stage == "SAMS_SUBMITTED" && entity.govtResult == "NOT_SELECTED") "$status (not selected)" else status,
                color = when (stage) {
                    "ENROLLED" -> MaterialTheme.colorScheme.primary
                    "LEFT" -> MaterialTheme.colorScheme.outline
                    else -> MaterialTheme.colorScheme.tertiary
                },
                style = MaterialTheme.typography.labelLarge
            )
        }
        Text(enquiryCode(entity), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        // Blank fields are dropped before joining. For example, father "Ravi", a blank mobile and
        // address "Pune" give "s/o Ravi  •  Pune". When all three are blank the string is empty
        // and the next line draws nothing.
        val line = listOfNotNull(
            entity.fatherName.takeIf { it.isNotBlank() }?.let { "s/o $it" },
            entity.mobile.takeIf { it.isNotBlank() },
            entity.address.takeIf { it.isNotBlank() }
        ).joinToString("  •  ")
        if (line.isNotBlank()) Text(line, style = MaterialTheme.typography.bodySmall)
        // The filter also removes the empty string used when no hostel is needed, so no stray
        // separator appears.
        val meta = listOf(
            row.classStream,
            EnquirySource.label(entity.source),
            if (entity.needsHostel) "Hostel" else ""
        ).filter { it.isNotBlank() }.joinToString("  •  ")
        Text(meta, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        // Progress line — only set fields are shown
        val prog = listOfNotNull(
            // Token amount is shown to admins only.
            if (entity.tokenAmount > 0 && isAdmin) "Token ₹${entity.tokenAmount}" else null,
            entity.samsRef.takeIf { it.isNotBlank() }?.let { "SAMS $it" },
            entity.phase.takeIf { it > 0 }?.let { "Phase $it" },
            // Post-enrolment state: not migrated / migrated / neither
            if (notMigrated(entity)) "Not migrated yet"
            else if (stage == "ENROLLED") "Migrated ${entity.admittedAdmissionNo}" else null,
            if (stage == "LEFT" && entity.leavingReason.isNotBlank()) "Left: ${entity.leavingReason}" else null
        )
        // The token appears only when it is positive and the viewer is an admin, and the phase
        // only when it is above zero. notMigrated is checked before stage, so a true result shows
        // "Not migrated yet" even when stage is ENROLLED.
        if (prog.isNotEmpty()) {
            Text(
                prog.joinToString("  •  "),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Dates are compared as plain strings. If due is true and followUpDate equals today, the
        // text reads "Follow up on …" but still uses the error colour.
        if (entity.followUpDate.isNotBlank() && EnquiryStatus.isOpen(entity.status)) {
            Text(
                if (due && entity.followUpDate < today) "Follow-up overdue — ${FlexibleDate.toDisplay(entity.followUpDate)}"
                else "Follow up on ${FlexibleDate.toDisplay(entity.followUpDate)}",
                color = if (due) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // This takes the first non-blank line of notes, reading from the top. When notes is empty
        // or only whitespace the result is null and no text is drawn.
        val lastNote = entity.notes.lineSequence().firstOrNull { line -> line.isNotBlank() }
        if (lastNote != null) {
            Text(lastNote, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        // Quick actions are not shown once the enquiry has left.
        if (stage != "LEFT") {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = enquiryCallClick(context, entity), content = { Text("Call") })
                TextButton(onClick = enquiryEditClick(entity, context, viewModel, userName), content = { Text("Edit") })
            }
        }
    }
}
